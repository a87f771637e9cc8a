/*
 * Converts between the decrypted XML of a KDBX file and the KdbxDatabase model, in both
 * directions, over a W3C DOM. Reading parses the bytes and decrypts every element marked Protected
 * with the inner stream cipher. It then walks Meta and Root into Meta, Group, Entry and Times
 * objects, and keeps most unknown elements in extra lists so they are written back. Writing builds
 * a new document, renumbers attachment refs through a BinaryPool, and then encrypts the protected
 * elements. The cipher is stateful, so both sides must meet the protected values in the same
 * document order for the keystream to line up.
 */
package org.pelmevex.app.kdbx

import org.bouncycastle.crypto.StreamCipher
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.helpers.DefaultHandler
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/** The XML document inside a KDBX file, read into and written from the model (DOM, as Android has it too). */
internal object KdbxXml {
    /** Seconds from 0001-01-01 (the base of KDBX 4 binary times) to 1970-01-01. */
    private const val EPOCH_OFFSET = 62135596800L
    /**
     * A recycle bin UUID equal to this reads as null, and a null one is written as this.
     */
    private val ZERO_UUID = UUID(0, 0)
    /**
     * One table drives both read and write of MemoryProtection; on read, tags not listed here are
     * dropped, and on write they are emitted in this order.
     */
    private val PROTECT_FLAGS = mapOf(
        "ProtectTitle" to Meta::protectTitle,
        "ProtectUserName" to Meta::protectUserName,
        "ProtectPassword" to Meta::protectPassword,
        "ProtectURL" to Meta::protectUrl,
        "ProtectNotes" to Meta::protectNotes,
    )
    /**
     * Shared by readTimes and addTimes; on write these five come first, in this order, then
     * Expires and UsageCount.
     */
    private val TIMES = mapOf(
        "CreationTime" to Times::creationTime,
        "LastModificationTime" to Times::lastModificationTime,
        "LastAccessTime" to Times::lastAccessTime,
        "ExpiryTime" to Times::expiryTime,
        "LocationChanged" to Times::locationChanged,
    )

    private fun builder() = DocumentBuilderFactory.newInstance().newDocumentBuilder()

    /** Parses without the default handler's printing of errors to stderr; errors still throw. */
    fun parse(bytes: ByteArray): Document = builder().apply { setErrorHandler(DefaultHandler()) }.parse(bytes.inputStream())

    private val Element.text: String get() = textContent
    /**
     * Any casing of True counts, after trimming; anything else, empty text included, is false.
     */
    private fun Element.bool() = text.trim().equals("True", ignoreCase = true)
    /**
     * Throws NumberFormatException on empty or non-numeric text, which aborts the whole read.
     */
    private fun Element.int() = text.trim().toInt()
    private fun Element.long() = text.trim().toLong()
    private fun Element.uuid() = uuidOf(base64Decode(text))
    /**
     * Throws when the element has no Key child.
     */
    private fun Element.key() = child("Key")!!.text
    /**
     * A missing attribute reads as an empty string, so it counts as unprotected.
     */
    private fun Element.isProtected() = getAttribute("Protected").equals("True", ignoreCase = true)

    /** KDBX 4 stores times as base64 seconds since year 1; 3.1 as ISO-8601 text. */
    private fun Element.time(): Long =
        text.trim().let { if ('-' in it) Instant.parse(it).epochSecond else base64Decode(it).u64(0) - EPOCH_OFFSET }

    /** The stream cipher runs over protected values in document order, the order getElementsByTagName lists them in. */
    private fun protectedElements(doc: Document): List<Element> {
        // The "*" wildcard lists every element in document (pre-)order, the same order on read and
        // write.
        val all = doc.getElementsByTagName("*")
        return (0 until all.length).map { all.item(it) as Element }.filter { it.isProtected() }
    }

    /** [headerHash] (3.1) must match Meta/HeaderHash when the file has one; 3.1 binaries from Meta go into [binaries]. */
    fun read(xml: ByteArray, stream: StreamCipher, binaries: MutableList<ByteArray>, params: KdbxParams, headerHash: ByteArray?): KdbxDatabase {
        val doc = parse(xml)
        // Each element uses up as many keystream bytes as its value is long, so skipping or
        // reordering one garbles every later value.
        for (el in protectedElements(doc)) {
            val plain = Crypto.process(stream, base64Decode(el.text))
            // String values become plain text. Other protected elements, such as a 3.1 Meta
            // binary, get their plaintext re-encoded as base64 and lose the attribute, so later
            // code decodes them like unprotected ones.
            el.textContent = if (el.tagName == "Value") String(plain) else base64Encode(plain)
            if (el.tagName != "Value") el.removeAttribute("Protected")
        }
        val meta = Meta()
        for (c in doc.documentElement.child("Meta")?.kids().orEmpty()) when (c.tagName) {
            "Generator" -> {}
            "HeaderHash" -> if (headerHash != null && !Crypto.constantTimeEquals(base64Decode(c.text), headerHash)) {
                throw KdbxException("Header hash mismatch — the database file is corrupt")
            }
            "DatabaseName" -> meta.databaseName = c.text
            "MemoryProtection" -> for (m in c.kids()) PROTECT_FLAGS[m.tagName]?.set(meta, m.bool())
            "RecycleBinEnabled" -> meta.recycleBinEnabled = c.bool()
            "RecycleBinUUID" -> meta.recycleBinUuid = c.uuid().takeIf { it != ZERO_UUID }
            "RecycleBinChanged" -> meta.recycleBinChanged = c.time()
            "HistoryMaxItems" -> meta.historyMaxItems = c.int()
            "HistoryMaxSize" -> meta.historyMaxSize = c.long()
            "Binaries" -> for (b in c.kids()) {
                // A missing or non-numeric ID throws.
                val id = b.getAttribute("ID").toInt()
                // Pads with empty arrays so IDs may come in any order: with an empty list and ID
                // 2, three entries are added, then index 2 is set.
                while (binaries.size <= id) binaries.add(ByteArray(0))
                // Unlike bool(), this needs exactly "True".
                binaries[id] = base64Decode(b.text).let { if (b.getAttribute("Compressed") == "True") Crypto.gunzip(it) else it }
            }
            "CustomData" -> for (item in c.kids()) meta.customData[item.key()] = item.child("Value")?.text ?: ""
            else -> meta.extra.add(c)
        }
        // A file without Root or its top Group fails here with a NullPointerException.
        val root = doc.documentElement.child("Root")!!
        val db = KdbxDatabase(params, meta, readGroup(root.child("Group")!!), binaries)
        // A missing DeletedObjects element yields no tombstones; each one must have both UUID and
        // DeletionTime.
        for (d in root.child("DeletedObjects")?.kids().orEmpty()) {
            db.deletedObjects.add(DeletedObject(d.child("UUID")!!.uuid(), d.child("DeletionTime")!!.time()))
        }
        return db
    }

    /**
     * Recurses for nested groups; fields whose tags are absent keep the defaults of Group().
     */
    private fun readGroup(el: Element): Group = Group().apply {
        for (c in el.kids()) when (c.tagName) {
            "UUID" -> uuid = c.uuid()
            "Name" -> name = c.text
            "Notes" -> notes = c.text
            "IconID" -> iconId = c.int()
            "Times" -> times = readTimes(c)
            "Entry" -> entries.add(readEntry(c))
            "Group" -> groups.add(readGroup(c))
            else -> extra.add(c)
        }
    }

    /**
     * A String without Value is read as an empty, unprotected field. History versions are read
     * with this same function, and unknown AutoType children are dropped.
     */
    private fun readEntry(el: Element): Entry = Entry().apply {
        for (c in el.kids()) when (c.tagName) {
            "UUID" -> uuid = c.uuid()
            "IconID" -> iconId = c.int()
            "Tags" -> tags = c.text
            "Times" -> times = readTimes(c)
            "String" -> c.child("Value").let { set(c.key(), it?.text ?: "", it?.isProtected() == true) }
            "Binary" -> attachments.add(Attachment(c.key(), c.child("Value")!!.getAttribute("Ref").toInt()))
            "AutoType" -> for (a in c.kids()) when (a.tagName) {
                "Enabled" -> autoType.enabled = a.bool()
                "DataTransferObfuscation" -> autoType.dataTransferObfuscation = a.int()
                "DefaultSequence" -> autoType.defaultSequence = a.text
                "Association" -> autoType.associations.add(
                    AutoTypeAssociation(a.child("Window")?.text ?: "", a.child("KeystrokeSequence")?.text ?: ""),
                )
            }
            "History" -> c.kids().mapTo(history) { readEntry(it) }
            else -> extra.add(c)
        }
    }

    /**
     * Times() starts every time at the moment of reading, so a tag absent from the file reads as
     * now.
     */
    private fun readTimes(el: Element) = Times().apply {
        for (c in el.kids()) when (c.tagName) {
            "Expires" -> expires = c.bool()
            "UsageCount" -> usageCount = c.long()
            else -> TIMES[c.tagName]?.set(this, c.time())
        }
    }

    /** Refs are renumbered by [pool]; 4.x keeps binaries in the inner header, 3.1 in Meta. */
    fun write(db: KdbxDatabase, pool: BinaryPool, stream: StreamCipher, v4: Boolean, headerHash: ByteArray?): ByteArray {
        val doc = builder().newDocument()

        /** Appends a child element; its text is [value] in the format's notation (booleans as True/False, UUIDs in base64), less what XML 1.0 forbids. */
        fun Element.add(name: String, value: Any? = null): Element = doc.createElement(name).also {
            when (value) {
                is Boolean -> it.textContent = if (value) "True" else "False"
                is UUID -> it.textContent = base64Encode(value.bytes())
                null -> {}
                else -> it.textContent = value.toString().filter { c -> c >= ' ' && c < '\uFFFE' || c in "\t\n\r" }
            }
            appendChild(it)
        }

        /** A Key/Value element (String, Binary, custom data Item); returns the Value. */
        fun Element.addPair(name: String, key: String, value: String?) = add(name).run {
            add("Key", key)
            // Being the last expression of run, this Value element is what addPair returns, so
            // callers can set Protected or Ref on it.
            add("Value", value)
        }

        // In v4, the value is the seconds since year 1 as 8 little-endian bytes in base64, so t =
        // 0 is written as 62135596800; otherwise it is ISO-8601 text.
        fun Element.addTime(name: String, t: Long) =
            add(name, if (v4) base64Encode(le64(t + EPOCH_OFFSET)) else Instant.ofEpochSecond(t).toString())

        // A deep import is needed because the extra elements belong to the parsed document, and
        // DOM refuses to append a node owned by another document.
        fun Element.addAll(list: List<Element>) = list.forEach { appendChild(doc.importNode(it, true)) }

        fun Element.addTimes(t: Times) = add("Times").apply {
            for ((tag, time) in TIMES) addTime(tag, time.get(t))
            add("Expires", t.expires)
            add("UsageCount", t.usageCount)
        }

        fun Element.addEntry(e: Entry, withHistory: Boolean) {
            val x = add("Entry")
            x.add("UUID", e.uuid)
            x.add("IconID", e.iconId)
            x.add("Tags", e.tags)
            x.addTimes(e.times)
            // The Protected attribute marks the Value so that the final pass encrypts it.
            for ((k, f) in e.fields) x.addPair("String", k, f.value).also { if (f.protected) it.setAttribute("Protected", "True") }
            // The Value stays empty; the binary is found through the Ref number that the pool
            // gives for the in-memory index.
            for (a in e.attachments) x.addPair("Binary", a.name, null).setAttribute("Ref", "${pool.refFor(a.ref)}")
            x.add("AutoType").apply {
                add("Enabled", e.autoType.enabled)
                add("DataTransferObfuscation", e.autoType.dataTransferObfuscation)
                // Omitted when null rather than written empty.
                e.autoType.defaultSequence?.let { add("DefaultSequence", it) }
                for (a in e.autoType.associations) add("Association").apply {
                    add("Window", a.window)
                    add("KeystrokeSequence", a.sequence)
                }
            }
            // History versions are written without their own History element, so history never
            // nests.
            if (withHistory) x.add("History").apply { e.history.forEach { addEntry(it, false) } }
            x.addAll(e.extra)
        }

        /** Entries before sub-groups: the order [BinaryPool] numbers attachments in. */
        fun Element.addGroup(g: Group) {
            // Unknown group children come before the entries, wherever they stood in the file.
            val x = add("Group")
            x.add("UUID", g.uuid)
            x.add("Name", g.name)
            x.add("Notes", g.notes)
            x.add("IconID", g.iconId)
            x.addTimes(g.times)
            x.addAll(g.extra)
            for (e in g.entries) x.addEntry(e, true)
            for (c in g.groups) x.addGroup(c)
        }

        val m = db.meta
        val file = doc.appendChild(doc.createElement("KeePassFile")) as Element
        file.add("Meta").apply {
            add("Generator", "Pelmevex")
            // Written only when the caller passes a hash.
            if (headerHash != null) add("HeaderHash", base64Encode(headerHash))
            add("DatabaseName", m.databaseName)
            add("MemoryProtection").apply { for ((tag, flag) in PROTECT_FLAGS) add(tag, flag.get(m)) }
            add("RecycleBinEnabled", m.recycleBinEnabled)
            // A bin that is unset is written as the zero UUID, which read turns back into null.
            add("RecycleBinUUID", m.recycleBinUuid ?: ZERO_UUID)
            addTime("RecycleBinChanged", m.recycleBinChanged)
            add("HistoryMaxItems", m.historyMaxItems)
            add("HistoryMaxSize", m.historyMaxSize)
            // In 3.1, the binaries sit inline with ID = pool index, neither compressed nor
            // protected.
            if (!v4) add("Binaries").apply {
                pool.getData().forEachIndexed { i, b -> add("Binary", base64Encode(b)).setAttribute("ID", "$i") }
            }
            // Written in insertion order, since customData is a LinkedHashMap.
            add("CustomData").apply { for ((k, v) in m.customData) addPair("Item", k, v) }
            addAll(m.extra)
        }
        file.add("Root").apply {
            addGroup(db.root)
            add("DeletedObjects").apply {
                for (d in db.deletedObjects) add("DeletedObject").apply {
                    add("UUID", d.uuid)
                    addTime("DeletionTime", d.deletionTime)
                }
            }
        }
        // Runs only after the whole tree is built, so the keystream follows the final document
        // order; the text is encoded as UTF-8 before encryption.
        for (el in protectedElements(doc)) el.textContent = base64Encode(Crypto.process(stream, el.text.toByteArray()))
        val out = ByteArrayOutputStream()
        // No indentation is set, so no whitespace text nodes are added around the values.
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.STANDALONE, "yes")
        }.transform(DOMSource(doc), StreamResult(out))
        return out.toByteArray()
    }
}

/**
 * Only element children: whitespace text, comments and other node kinds are skipped.
 */
internal fun Element.kids(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

/**
 * The first child with this tag, or null when none has it.
 */
internal fun Element.child(name: String): Element? = kids().firstOrNull { it.tagName == name }
