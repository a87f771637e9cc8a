package org.pelmevex.app.data

import org.pelmevex.app.kdbx.Entry
import org.pelmevex.app.kdbx.Meta
import org.pelmevex.app.kdbx.Times

/**
 * Plain CSV password import.
 *
 * Reads a CSV export from another password manager, maps its header columns
 * onto KeePass concepts, and turns each row into a [Record] that [toEntry]
 * converts into a KeePass entry.
 */
object CsvPasswords {

    /** A single login as it appears in a CSV export, before it becomes an entry. */
    data class Record(
        val title: String,
        val url: String,
        val username: String,
        val password: String,
        val notes: String,
        val totp: String,
        /** The exporter's own grouping (a folder/collection name), or null. */
        val group: String?,
    ) {
        /**
         * group is deliberately ignored, so a row carrying only a folder name counts as empty.
         */
        val isEmpty: Boolean
            get() = title.isEmpty() && url.isEmpty() && username.isEmpty() &&
                password.isEmpty() && notes.isEmpty() && totp.isEmpty()
    }

    /** Which header column carries each concept, by index — -1 when absent. */
    data class Columns(
        val title: Int = -1,
        val url: Int = -1,
        val username: Int = -1,
        val password: Int = -1,
        val notes: Int = -1,
        val totp: Int = -1,
        val group: Int = -1,
    ) {
        /** A recognisable login table needs at least a username or password. */
        val recognised: Boolean get() = password >= 0 || username >= 0
    }

    class CsvFormatException(message: String) : Exception(message)

    /** The result of reading an export — records plus a summary. */
    data class Parsed(
        val columns: Columns,
        val records: List<Record>,
        /** Rows whose mapped fields were all empty. */
        val skipped: Int,
    ) {
        val withPassword: Int get() = records.count { it.password.isNotEmpty() }
    }

    // Header terms, matched case-insensitively after stripping every
    // non-alphanumeric character.
    private val TITLE_KEYS = setOf("name", "title", "accountname", "itemname", "account", "displayname")
    private val URL_KEYS = setOf("url", "loginuri", "website", "websiteurl", "site", "uri", "hostname", "location", "web")
    private val USERNAME_KEYS = setOf("username", "loginusername", "user", "login", "email", "useremail", "loginname", "userid")
    private val PASSWORD_KEYS = setOf("password", "loginpassword", "pass", "pwd", "passwd")
    private val NOTES_KEYS = setOf("notes", "note", "comments", "comment", "extra", "description", "memo")
    private val TOTP_KEYS = setOf("totp", "logintotp", "otpauth", "otpsecret", "otp", "totpsecret")
    private val GROUP_KEYS = setOf("group", "grouping", "folder", "category", "collection")

    // ---- entry points ----

    fun parse(bytes: ByteArray): Parsed = parse(decode(bytes))

    fun parse(text: String): Parsed {
        // The BOM is stripped here too, because text passed in directly may still start with one.
        val rows = tokenize(text.removePrefix("\uFEFF"))
            .filter { row -> row.any { it.isNotBlank() } }
        if (rows.isEmpty()) throw CsvFormatException("The file is empty")

        val columns = mapHeader(rows.first())
        if (!columns.recognised) {
            throw CsvFormatException("No password or username column found in the header")
        }

        val records = ArrayList<Record>(rows.size - 1)
        var skipped = 0
        for (row in rows.drop(1)) {
            // Index -1 (an unmapped column) and rows shorter than the header both yield "".
            fun cell(i: Int) = if (i in row.indices) row[i].trim() else ""
            val url = cell(columns.url)
            val username = cell(columns.username)
            var title = cell(columns.title)
            if (title.isEmpty()) title = hostOf(url) ?: username
            val record = Record(
                title = title,
                url = url,
                username = username,
                password = row.getOrElse(columns.password) { "" },
                notes = cell(columns.notes),
                totp = cell(columns.totp),
                group = cell(columns.group).takeIf { it.isNotEmpty() },
            )
            if (record.isEmpty) {
                skipped++
            } else {
                records.add(record)
            }
        }
        return Parsed(columns, records, skipped)
    }

    // ---- RFC 4180 tokenizer ----

    /**
     * Tokenize across the whole text rather than line by line: a quoted field can
     * legitimately contain a newline ("…watch\nout!" in Notes), so line-splitting
     * first would corrupt the row.
     */
    fun tokenize(text: String): List<List<String>> {
        val separator = detectSeparator(text)
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val field = StringBuilder()
        var inQuotes = false
        var i = 0
        val n = text.length
        while (i < n) {
            val c = text[i]
            when {
                inQuotes -> when {
                    // Inside quotes, a doubled quote is an escaped literal quote; the extra i++
                    // consumes the second one so it doesn't close the field.
                    c == '"' && i + 1 < n && text[i + 1] == '"' -> { field.append('"'); i++ }
                    c == '"' -> inQuotes = false
                    else -> field.append(c)
                }
                // A quote starts quoting at a field's start (after blanks); mid-field it is literal.
                c == '"' && field.isBlank() -> inQuotes = true
                c == separator -> { row.add(field.toString()); field.setLength(0) }
                c == '\r' || c == '\n' -> {
                    // A CRLF pair counts as one line break, so Windows files don't produce an
                    // extra empty row; a lone CR or LF also ends the row.
                    if (c == '\r' && i + 1 < n && text[i + 1] == '\n') i++
                    row.add(field.toString()); field.setLength(0)
                    rows.add(row); row = ArrayList()
                }
                else -> field.append(c)
            }
            i++
        }
        // A file without a trailing newline still ends a record.
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row.add(field.toString()); rows.add(row)
        }
        return rows
    }

    // ---- mapping to KeePass fields ----

    /** Build a fresh KeePass entry from a record, routing by the database's protect flags. */
    fun toEntry(record: Record, meta: Meta): Entry {
        val e = Entry()
        e.set("Title", record.title, meta.protectTitle)
        e.set("UserName", record.username, meta.protectUserName)
        e.set("Password", record.password, meta.protectPassword)
        e.set("URL", record.url, meta.protectUrl)
        e.set("Notes", record.notes, meta.protectNotes)
        // The TOTP secret always gets memory protection.
        if (record.totp.isNotEmpty()) e.set("otp", record.totp, true)
        // One timestamp is read once so all three times are identical.
        val now = Times.nowSeconds()
        e.times.creationTime = now
        e.times.lastModificationTime = now
        e.times.lastAccessTime = now
        return e
    }

    // ---- internals ----

    private fun mapHeader(header: List<String>): Columns {
        var c = Columns()
        header.forEachIndexed { i, name ->
            val key = name.lowercase().filter { it.isLetterOrDigit() }
            // Only the first matching column is taken for each concept. With both "Email" and
            // "Username" columns, whichever comes first becomes the username.
            c = when {
                key in TITLE_KEYS && c.title < 0 -> c.copy(title = i)
                key in URL_KEYS && c.url < 0 -> c.copy(url = i)
                key in USERNAME_KEYS && c.username < 0 -> c.copy(username = i)
                key in PASSWORD_KEYS && c.password < 0 -> c.copy(password = i)
                key in NOTES_KEYS && c.notes < 0 -> c.copy(notes = i)
                key in TOTP_KEYS && c.totp < 0 -> c.copy(totp = i)
                key in GROUP_KEYS && c.group < 0 -> c.copy(group = i)
                else -> c
            }
        }
        return c
    }

    /** Guess the delimiter from the first non-blank line — sniff, don't assume. */
    private fun detectSeparator(text: String): Char {
        val first = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return ','
        val candidates = charArrayOf(',', ';', '\t')
        // On a tie, maxByOrNull keeps the first candidate, so a header with none of these
        // characters falls back to ','. For example, "Name;User;Pass" has 2 semicolons and 0
        // commas, so ';' wins.
        return candidates.maxByOrNull { sep -> first.count { it == sep } } ?: ','
    }

    private fun hostOf(url: String): String? {
        if (url.isEmpty()) return null
        // Without "://", the whole string is treated as the host part.
        val s = url.substringAfter("://", url)
            .substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfter('@').substringBefore(':').removePrefix("www.")
        return s.ifEmpty { null }
    }

    /** Decode honouring a BOM; a Windows-saved UTF-16 export would otherwise read
     *  as NUL-interleaved mojibake and parse as a single unrecognisable column. */
    private fun decode(bytes: ByteArray): String {
        fun has(vararg b: Int) =
            bytes.size >= b.size && b.indices.all { bytes[it].toInt() and 0xFF == b[it] }
        return when {
            has(0xEF, 0xBB, 0xBF) -> String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
            has(0xFF, 0xFE) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            has(0xFE, 0xFF) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
            else -> String(bytes, Charsets.UTF_8)
        }
    }
}
