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
    private val ZERO_UUID = UUID(0, 0)

    /** Parses without the default handler's printing of errors to stderr; errors still throw. */
    fun parse(bytes: ByteArray): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .apply { setErrorHandler(DefaultHandler()) }.parse(bytes.inputStream())

    private val Element.text: String get() = textContent
    private fun Element.bool() = text.trim().equals("True", ignoreCase = true)
    private fun Element.int() = text.trim().toInt()
    private fun Element.uuid() = uuidOf(base64Decode(text))
    private fun Element.isProtected() = getAttribute("Protected").equals("True", ignoreCase = true)

    /** KDBX 4 stores times as base64 seconds since year 1; 3.1 as ISO-8601 text. */
    private fun Element.time(): Long =
        text.trim().let { if ('-' in it) Instant.parse(it).epochSecond else base64Decode(it).u64(0) - EPOCH_OFFSET }

    /**
     * Protected values are XORed with [stream] in document order. [headerHash] (3.1) must match
     * Meta/HeaderHash when the file has one; 3.1 binaries from Meta go into [binaries].
     */
    fun read(xml: ByteArray, stream: StreamCipher, binaries: MutableList<ByteArray>, params: KdbxParams, headerHash: ByteArray?): KdbxDatabase {
        val doc = parse(xml)
        // getElementsByTagName("*") lists elements in document order, the order the stream was applied in.
        val all = doc.getElementsByTagName("*")
        for (el in (0 until all.length).map { all.item(it) as Element }.filter { it.isProtected() }) {
            val plain = Crypto.process(stream, base64Decode(el.text))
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
            "MemoryProtection" -> for (m in c.kids()) when (m.tagName) {
                "ProtectTitle" -> meta.protectTitle = m.bool()
                "ProtectUserName" -> meta.protectUserName = m.bool()
                "ProtectPassword" -> meta.protectPassword = m.bool()
                "ProtectURL" -> meta.protectUrl = m.bool()
                "ProtectNotes" -> meta.protectNotes = m.bool()
            }
            "RecycleBinEnabled" -> meta.recycleBinEnabled = c.bool()
            "RecycleBinUUID" -> meta.recycleBinUuid = c.uuid().takeIf { it != ZERO_UUID }
            "RecycleBinChanged" -> meta.recycleBinChanged = c.time()
            "HistoryMaxItems" -> meta.historyMaxItems = c.int()
            "HistoryMaxSize" -> meta.historyMaxSize = c.text.trim().toLong()
            "Binaries" -> for (b in c.kids()) {
                val id = b.getAttribute("ID").toInt()
                while (binaries.size <= id) binaries.add(ByteArray(0))
                binaries[id] = base64Decode(b.text).let { if (b.getAttribute("Compressed") == "True") Crypto.gunzip(it) else it }
            }
            "CustomData" -> for (item in c.kids()) meta.customData[item.child("Key")!!.text] = item.child("Value")?.text ?: ""
            else -> meta.extra.add(c)
        }
        val root = doc.documentElement.child("Root")
        val db = KdbxDatabase(params, meta, readGroup(root!!.child("Group")!!), binaries)
        for (d in root.child("DeletedObjects")?.kids().orEmpty()) {
            db.deletedObjects.add(DeletedObject(d.child("UUID")!!.uuid(), d.child("DeletionTime")!!.time()))
        }
        return db
    }

    private fun readGroup(el: Element): Group {
        val g = Group()
        for (c in el.kids()) when (c.tagName) {
            "UUID" -> g.uuid = c.uuid()
            "Name" -> g.name = c.text
            "Notes" -> g.notes = c.text
            "IconID" -> g.iconId = c.int()
            "Times" -> g.times = readTimes(c)
            "Entry" -> g.entries.add(readEntry(c))
            "Group" -> g.groups.add(readGroup(c))
            else -> g.extra.add(c)
        }
        return g
    }

    private fun readEntry(el: Element): Entry {
        val e = Entry()
        for (c in el.kids()) when (c.tagName) {
            "UUID" -> e.uuid = c.uuid()
            "IconID" -> e.iconId = c.int()
            "Tags" -> e.tags = c.text
            "Times" -> e.times = readTimes(c)
            "String" -> c.child("Value").let { e.set(c.child("Key")!!.text, it?.text ?: "", it?.isProtected() == true) }
            "Binary" -> e.attachments.add(Attachment(c.child("Key")!!.text, c.child("Value")!!.getAttribute("Ref").toInt()))
            "AutoType" -> for (a in c.kids()) when (a.tagName) {
                "Enabled" -> e.autoType.enabled = a.bool()
                "DataTransferObfuscation" -> e.autoType.dataTransferObfuscation = a.int()
                "DefaultSequence" -> e.autoType.defaultSequence = a.text
                "Association" -> e.autoType.associations.add(
                    AutoTypeAssociation(a.child("Window")?.text ?: "", a.child("KeystrokeSequence")?.text ?: ""),
                )
            }
            "History" -> c.kids().forEach { e.history.add(readEntry(it)) }
            else -> e.extra.add(c)
        }
        return e
    }

    private fun readTimes(el: Element) = Times().apply {
        for (c in el.kids()) when (c.tagName) {
            "CreationTime" -> creationTime = c.time()
            "LastModificationTime" -> lastModificationTime = c.time()
            "LastAccessTime" -> lastAccessTime = c.time()
            "ExpiryTime" -> expiryTime = c.time()
            "Expires" -> expires = c.bool()
            "UsageCount" -> usageCount = c.text.trim().toLong()
            "LocationChanged" -> locationChanged = c.time()
        }
    }

    /**
     * Writes [db] with attachment refs renumbered by [pool]. [v4] picks the time format and leaves
     * binaries to the inner header rather than Meta; [headerHash] is written for 3.1.
     */
    fun write(db: KdbxDatabase, pool: BinaryPool, stream: StreamCipher, v4: Boolean, headerHash: ByteArray?): ByteArray {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        Writer(doc, v4, pool).run {
            val m = db.meta
            val file = doc.appendChild(doc.createElement("KeePassFile")) as Element
            val meta = file.add("Meta")
            meta.add("Generator", "Pelmevex")
            if (headerHash != null) meta.add("HeaderHash", base64Encode(headerHash))
            meta.add("DatabaseName", m.databaseName)
            meta.add("MemoryProtection").apply {
                add("ProtectTitle", m.protectTitle)
                add("ProtectUserName", m.protectUserName)
                add("ProtectPassword", m.protectPassword)
                add("ProtectURL", m.protectUrl)
                add("ProtectNotes", m.protectNotes)
            }
            meta.add("RecycleBinEnabled", m.recycleBinEnabled)
            meta.add("RecycleBinUUID", m.recycleBinUuid ?: ZERO_UUID)
            meta.addTime("RecycleBinChanged", m.recycleBinChanged)
            meta.add("HistoryMaxItems", m.historyMaxItems)
            meta.add("HistoryMaxSize", m.historyMaxSize)
            if (!v4) meta.add("Binaries").apply {
                pool.getData().forEachIndexed { i, b -> add("Binary", base64Encode(b)).setAttribute("ID", "$i") }
            }
            meta.add("CustomData").apply { for ((k, v) in m.customData) add("Item").apply { add("Key", k); add("Value", v) } }
            meta.addAll(m.extra)
            val root = file.add("Root")
            root.addGroup(db.root)
            root.add("DeletedObjects").apply {
                for (d in db.deletedObjects) add("DeletedObject").apply { add("UUID", d.uuid); addTime("DeletionTime", d.deletionTime) }
            }
        }
        // Protected values are encrypted last, in document order, as the reader expects.
        val all = doc.getElementsByTagName("*")
        for (el in (0 until all.length).map { all.item(it) as Element }.filter { it.isProtected() }) {
            el.textContent = base64Encode(Crypto.process(stream, el.text.toByteArray()))
        }
        val out = ByteArrayOutputStream()
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            setOutputProperty(OutputKeys.STANDALONE, "yes")
        }.transform(DOMSource(doc), StreamResult(out))
        return out.toByteArray()
    }

    private class Writer(val doc: Document, val v4: Boolean, val pool: BinaryPool) {
        /** Appends a child element; its text is [value] in the format's notation (booleans as True/False, UUIDs in base64). */
        fun Element.add(name: String, value: Any? = null): Element = doc.createElement(name).also {
            when (value) {
                is Boolean -> it.textContent = if (value) "True" else "False"
                is UUID -> it.textContent = base64Encode(value.bytes())
                null -> {}
                else -> it.textContent = value.toString()
            }
            appendChild(it)
        }

        fun Element.addTime(name: String, t: Long) =
            add(name, if (v4) base64Encode(le64(t + EPOCH_OFFSET)) else Instant.ofEpochSecond(t).toString())

        fun Element.addAll(list: List<Element>) = list.forEach { appendChild(doc.importNode(it, true)) }

        fun Element.addTimes(t: Times) = add("Times").apply {
            addTime("CreationTime", t.creationTime)
            addTime("LastModificationTime", t.lastModificationTime)
            addTime("LastAccessTime", t.lastAccessTime)
            addTime("ExpiryTime", t.expiryTime)
            add("Expires", t.expires)
            add("UsageCount", t.usageCount)
            addTime("LocationChanged", t.locationChanged)
        }

        /** Entries before sub-groups: the order [BinaryPool] numbers attachments in. */
        fun Element.addGroup(g: Group) {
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

        fun Element.addEntry(e: Entry, withHistory: Boolean) {
            val x = add("Entry")
            x.add("UUID", e.uuid)
            x.add("IconID", e.iconId)
            x.add("Tags", e.tags)
            x.addTimes(e.times)
            for ((k, f) in e.fields) x.add("String").apply {
                add("Key", k)
                add("Value", f.value).also { if (f.protected) it.setAttribute("Protected", "True") }
            }
            for (a in e.attachments) x.add("Binary").apply {
                add("Key", a.name)
                add("Value").setAttribute("Ref", "${pool.refFor(a.ref)}")
            }
            x.add("AutoType").apply {
                add("Enabled", e.autoType.enabled)
                add("DataTransferObfuscation", e.autoType.dataTransferObfuscation)
                e.autoType.defaultSequence?.let { add("DefaultSequence", it) }
                for (a in e.autoType.associations) add("Association").apply { add("Window", a.window); add("KeystrokeSequence", a.sequence) }
            }
            if (withHistory) x.add("History").apply { e.history.forEach { addEntry(it, false) } }
            x.addAll(e.extra)
        }
    }
}

internal fun Element.kids(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

internal fun Element.child(name: String): Element? = kids().firstOrNull { it.tagName == name }
