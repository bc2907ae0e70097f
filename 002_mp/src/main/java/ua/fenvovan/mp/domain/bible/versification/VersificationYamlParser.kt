/*
 * Turns compact versification mapping text into a VersificationDocument in two stages. First,
 * parseRootMap builds a tree of YamlMap, YamlList and YamlScalar nodes: preprocess strips comments
 * and blank lines, and parseBlock recurses through parseMapping and parseSequence, each returning
 * its node and the index of the first line it did not consume. Then parse checks the root fields,
 * and parseSectionEntry, parseBreak and parseDirection check each book's sections against the
 * allowed shapes. Every problem is raised as VersificationCompileException, with either a dotted
 * path such as mappings.Gen[2].section or a 1-based source line number.
 */
package ua.fenvovan.mp.domain.bible.versification

/**
 * Parser for compact mapping YAML: a `mappings:` tree of per-book section sequences, with
 * `native_only` / `pivot_only` entries for sections without a counterpart. Only an
 * indent-based YAML subset is supported: the parser is strict and shape-driven, with no
 * implicit scalar typing.
 *
 * Returns the parsed structure without bible-ref parsing.
 */
object VersificationYamlParser {

    /**
     * Every root key must be one of the four allowed names. schema_version must read as an Int,
     * pivot_id must be non-blank and mappings must be a mapping; notes is optional and stays null
     * when absent.
     */
    fun parse(yaml: String): VersificationDocument {
        val root = parseRootMap(yaml)
        val allowed = setOf("schema_version", "pivot_id", "notes", "mappings")
        val unknown = root.entries.keys - allowed
        if (unknown.isNotEmpty()) {
            // The unknown keys are sorted so the message is the same on every run, whatever order
            // the keys appear in the text.
            throw VersificationCompileException("Unknown root fields: ${unknown.sorted().joinToString()}")
        }
        // int gives null both for a missing key and for text that is not an integer, such as 1.5,
        // so both cases report Missing schema_version.
        val schemaVersion = root.int("schema_version")
            ?: throw VersificationCompileException("Missing schema_version")
        // A quoted empty value such as '' becomes an empty string in parseScalar, and takeIf turns
        // it into null, so it is reported the same way as a missing key.
        val pivotId = root.string("pivot_id")?.takeIf { it.isNotBlank() }
            ?: throw VersificationCompileException("Missing pivot_id")
        val mappingsNode = root["mappings"] as? YamlMap
            ?: throw VersificationCompileException("Missing mappings")
        // The node entries are a LinkedHashMap, so copying them in iteration order keeps the books
        // in the order they appear in the text.
        val mappings = LinkedHashMap<String, List<VersificationSectionSource>>()
        for ((bookAbbrev, value) in mappingsNode.entries) {
            val sequence = value as? YamlList
                ?: throw VersificationCompileException("mappings.$bookAbbrev must be a sequence")
            if (sequence.items.isEmpty()) {
                throw VersificationCompileException("Empty book sequence for $bookAbbrev")
            }
            // The index is zero-based, so the third entry under Gen is reported as
            // mappings.Gen[2].
            mappings[bookAbbrev] = sequence.items.mapIndexed { index, item ->
                parseSectionEntry(item, "mappings.$bookAbbrev[$index]")
            }
        }
        return VersificationDocument(
            schemaVersion = schemaVersion,
            pivotId = pivotId,
            notes = root.string("notes"),
            mappings = mappings,
        )
    }

    /**
     * Each item must be exactly {section: {...}}. The section then has to fit one of three shapes:
     * native plus pivot, a native_to_pivot direction with an optional pivot_to_native, or exactly
     * one of native_only or pivot_only. note and break are allowed alongside any shape.
     */
    private fun parseSectionEntry(node: YamlNode, path: String): VersificationSectionSource {
        val entry = node as? YamlMap
            ?: throw VersificationCompileException("$path must be a mapping")
        // This is an exact set comparison, so both an extra sibling key and a missing section key
        // fail here.
        if (entry.entries.keys != setOf("section")) {
            throw VersificationCompileException("$path must be a single-key mapping with key 'section'")
        }
        val section = entry["section"] as? YamlMap
            ?: throw VersificationCompileException("$path.section must be a mapping")
        val keys = section.entries.keys
        val shapeA = setOf("native", "pivot")
        val shapeB = setOf("native_to_pivot", "pivot_to_native")
        val noCounterpart = setOf(NATIVE_ONLY_KEY, PIVOT_ONLY_KEY)
        val allowed = shapeA + shapeB + noCounterpart + setOf("note", "break")
        val unknown = keys - allowed
        if (unknown.isNotEmpty()) {
            throw VersificationCompileException("$path.section unknown fields: ${unknown.sorted().joinToString()}")
        }
        // Either key alone counts as the first shape; if its partner is missing, the ShapeA branch
        // below reports it.
        val hasA = "native" in keys || "pivot" in keys
        val hasB = "native_to_pivot" in keys || "pivot_to_native" in keys
        val noCounterpartHit = keys intersect noCounterpart
        if (hasA && hasB) {
            throw VersificationCompileException("$path.section mixes Shape A and Shape B fields")
        }
        // `native_only` / `pivot_only` are exclusive: they must not mix with shapes or each other.
        if (noCounterpartHit.isNotEmpty() && (hasA || hasB || noCounterpartHit.size > 1)) {
            throw VersificationCompileException(
                "$path.section mixes ${noCounterpartHit.sorted().joinToString(" / ")} " +
                    "with other mapping fields"
            )
        }
        // note and break are read before the shape is chosen, so a malformed break fails even on a
        // native_only or pivot_only section.
        val note = section.string("note")
        val segmentBreak = section["break"]?.let { parseBreak(it, "$path.section.break") }
        if (noCounterpartHit.isNotEmpty()) {
            // single() cannot fail here, because a set with more than one member was rejected
            // above.
            val key = noCounterpartHit.single()
            // string returns null when the value is a nested block rather than a scalar, so a
            // native_only key followed by a nested block fails here.
            val reference = section.string(key)
                ?: throw VersificationCompileException("$path.section.$key must be a reference range")
            return VersificationSectionSource.NoCounterpart(
                side = if (key == NATIVE_ONLY_KEY) {
                    VersificationSectionSource.NoCounterpart.Side.NATIVE
                } else {
                    VersificationSectionSource.NoCounterpart.Side.PIVOT
                },
                range = reference,
                note = note,
                segmentBreak = segmentBreak,
            )
        }
        // hasA is tested first. A section that has only pivot_to_native, or only note and break,
        // falls through to the else branch.
        return when {
            hasA -> VersificationSectionSource.ShapeA(
                native = section.string("native")
                    ?: throw VersificationCompileException("$path.section missing native"),
                pivot = section.string("pivot")
                    ?: throw VersificationCompileException("$path.section missing pivot"),
                note = note,
                segmentBreak = segmentBreak,
            )
            "native_to_pivot" in keys -> VersificationSectionSource.ShapeB(
                nativeToPivot = parseDirection(
                    section["native_to_pivot"],
                    "$path.section.native_to_pivot",
                ),
                pivotToNative = section["pivot_to_native"]?.let {
                    // pivot_to_native is optional and stays null when absent. When present, it
                    // must meet the same rules as native_to_pivot.
                    parseDirection(it, "$path.section.pivot_to_native")
                },
                note = note,
                segmentBreak = segmentBreak,
            )
            else -> throw VersificationCompileException(
                "$path.section must be Shape A (native/pivot), Shape B (native_to_pivot) " +
                    "or Shape C ($NATIVE_ONLY_KEY / $PIVOT_ONLY_KEY)"
            )
        }
    }

    /**
     * Only separator and occurrence are allowed, and occurrence is required and must be at least
     * 1. For example, {occurrence: 2} gives VersificationSegmentBreak(".", 2).
     */
    private fun parseBreak(node: YamlNode, path: String): VersificationSegmentBreak {
        val breakMap = node as? YamlMap
            ?: throw VersificationCompileException("$path must be a mapping")
        if (breakMap.entries.keys - setOf("separator", "occurrence") != emptySet<String>()) {
            val unknown = breakMap.entries.keys - setOf("separator", "occurrence")
            throw VersificationCompileException("$path unknown fields: ${unknown.sorted().joinToString()}")
        }
        val occurrence = breakMap.int("occurrence")
            ?: throw VersificationCompileException("$path missing occurrence")
        if (occurrence < 1) {
            throw VersificationCompileException("$path.occurrence must be >= 1")
        }
        // An absent separator defaults to ".". An explicit '' becomes an empty string after quote
        // stripping and is rejected just below.
        val separator = breakMap.string("separator") ?: "."
        if (separator.isEmpty()) {
            throw VersificationCompileException("$path.separator must be non-empty")
        }
        return VersificationSegmentBreak(separator, occurrence)
    }

    /**
     * node is nullable because the caller passes section["native_to_pivot"] directly; a null fails
     * the cast and is reported as must be a mapping. Both from and to must be scalar strings.
     */
    private fun parseDirection(node: YamlNode?, path: String): VersificationSectionSource.ShapeB.Direction {
        val direction = node as? YamlMap
            ?: throw VersificationCompileException("$path must be a mapping")
        val unknown = direction.entries.keys - setOf("from", "to")
        if (unknown.isNotEmpty()) {
            throw VersificationCompileException("$path unknown fields: ${unknown.sorted().joinToString()}")
        }
        return VersificationSectionSource.ShapeB.Direction(
            from = direction.string("from")
                ?: throw VersificationCompileException("$path missing from"),
            to = direction.string("to")
                ?: throw VersificationCompileException("$path missing to"),
        )
    }

    // --- compact indent-based YAML subset parser ----------------------------------------------

    private sealed interface YamlNode
    private data class YamlScalar(val value: String) : YamlNode
    private data class YamlList(val items: List<YamlNode>) : YamlNode
    /**
     * entries is a LinkedHashMap, so iteration follows document order, which parse relies on for
     * book order.
     */
    private data class YamlMap(val entries: LinkedHashMap<String, YamlNode>) : YamlNode {
        operator fun get(key: String): YamlNode? = entries[key]
        /**
         * Returns null for a missing key and also for a key whose value is a list or mapping.
         */
        fun string(key: String): String? = (entries[key] as? YamlScalar)?.value
        /**
         * Quotes are removed before this point, so both 3 and '3' give 3, 03 also gives 3, and
         * three gives null.
         */
        fun int(key: String): Int? = string(key)?.toIntOrNull()
    }

    /**
     * number is the 1-based line in the source text, kept for error messages; indent counts
     * leading whitespace characters; content has that indent removed.
     */
    private data class Line(val number: Int, val indent: Int, val content: String)

    /**
     * The whole document must parse as one block starting at indent 0, so a first line that is
     * indented gives an Indent error.
     */
    private fun parseRootMap(yaml: String): YamlMap {
        val lines = preprocess(yaml)
        if (lines.isEmpty()) throw VersificationCompileException("Empty YAML document")
        val (node, next) = parseBlock(lines, 0, 0)
        if (next < lines.size) {
            throw VersificationCompileException("Unexpected content at line ${lines[next].number}")
        }
        /**
         * A top-level sequence parses without error but is rejected here.
         */
        return node as? YamlMap
            ?: throw VersificationCompileException("Root document must be a mapping")
    }

    /**
     * Comments are stripped before the blank check, so a line holding only a comment is dropped.
     * Line numbers are counted before any lines are dropped, so messages point at the real source
     * line. A tab counts as one column of indent, just like a space.
     */
    private fun preprocess(yaml: String): List<Line> {
        val result = ArrayList<Line>()
        yaml.lineSequence().forEachIndexed { index, raw ->
            val withoutComment = stripComment(raw)
            if (withoutComment.isBlank()) return@forEachIndexed
            val indent = withoutComment.indexOfFirst { !it.isWhitespace() }
            if (indent < 0) return@forEachIndexed
            result += Line(index + 1, indent, withoutComment.substring(indent))
        }
        return result
    }

    /**
     * A # starts a comment only outside quotes. A single quote opens a quoted region only at the
     * start of the line or after whitespace or another quote, so in note: don't # x the apostrophe
     * is ignored and # x is removed. Inside a quoted region, a single quote anywhere closes it.
     */
    private fun stripComment(line: String): String {
        var inSingle = false
        var inDouble = false
        for (i in line.indices) {
            val c = line[i]
            when {
                c == '\'' && !inDouble &&
                    (inSingle || i == 0 || line[i - 1].isWhitespace() || line[i - 1] == '\'') -> inSingle = !inSingle
                c == '"' && !inSingle -> inDouble = !inDouble
                c == '#' && !inSingle && !inDouble -> return line.substring(0, i)
            }
        }
        return line
    }

    /**
     * The first line must sit exactly at expectedIndent. A line starting with "- ", or a bare "-",
     * makes the block a sequence; anything else makes it a mapping.
     */
    private fun parseBlock(lines: List<Line>, start: Int, expectedIndent: Int): Pair<YamlNode, Int> {
        if (start >= lines.size) throw VersificationCompileException("Unexpected end of document")
        val first = lines[start]
        if (first.indent != expectedIndent) {
            throw VersificationCompileException("Indent error at line ${first.number}")
        }
        return if (first.content.startsWith("- ") || first.content.trimEnd() == "-") {
            parseSequence(lines, start, expectedIndent)
        } else {
            parseMapping(lines, start, expectedIndent)
        }
    }

    /**
     * Reads lines at exactly expectedIndent and stops at the first shallower line, returning its
     * index so the caller resumes there. A deeper line that no key has claimed is an error. A key
     * with text after the colon gets a scalar; otherwise the following lines form a nested block.
     */
    private fun parseMapping(lines: List<Line>, start: Int, expectedIndent: Int): Pair<YamlMap, Int> {
        val entries = LinkedHashMap<String, YamlNode>()
        var i = start
        while (i < lines.size) {
            val line = lines[i]
            if (line.indent < expectedIndent) break
            if (line.indent > expectedIndent) {
                throw VersificationCompileException("Indent error at line ${line.number}")
            }
            if (line.content.startsWith("- ")) {
                throw VersificationCompileException("Sequence entry where mapping expected at line ${line.number}")
            }
            val colon = indexOfKeyColon(line.content)
                ?: throw VersificationCompileException("Expected key: value at line ${line.number}")
            // The key is trimmed but its quotes are kept, unlike scalar values.
            val key = line.content.substring(0, colon).trim()
            if (key.isEmpty()) {
                throw VersificationCompileException("Empty key at line ${line.number}")
            }
            if (entries.containsKey(key)) {
                throw VersificationCompileException("Duplicate key '$key' at line ${line.number}")
            }
            val rest = line.content.substring(colon + 1).trim()
            if (rest.isNotEmpty()) {
                entries[key] = parseScalar(rest)
                i += 1
            } else {
                // The child must be indented deeper than its key, at any depth; the next line sets
                // that depth. For example, mappings: at 0 followed by Gen: at 2 gives a child
                // mapping at indent 2. A "- item" at the same indent as its key is therefore
                // reported as a missing value.
                val childIndent = peekChildIndent(lines, i + 1, expectedIndent)
                    ?: throw VersificationCompileException("Missing value for '$key' at line ${line.number}")
                val (child, next) = parseBlock(lines, i + 1, childIndent)
                entries[key] = child
                i = next
            }
        }
        return YamlMap(entries) to i
    }

    /**
     * Every line at expectedIndent must be a dash entry. An entry can be a bare dash with a nested
     * block below it, a dash followed by key: value that starts a mapping item, or a dash followed
     * by a plain scalar.
     */
    private fun parseSequence(lines: List<Line>, start: Int, expectedIndent: Int): Pair<YamlList, Int> {
        val items = ArrayList<YamlNode>()
        var i = start
        while (i < lines.size) {
            val line = lines[i]
            if (line.indent < expectedIndent) break
            if (line.indent > expectedIndent) {
                throw VersificationCompileException("Indent error at line ${line.number}")
            }
            if (!line.content.startsWith("- ") && line.content.trimEnd() != "-") {
                throw VersificationCompileException("Expected sequence entry at line ${line.number}")
            }
            // "- foo" gives foo, and a bare "-" gives an empty string, which selects the
            // nested-block case.
            val rest = line.content.removePrefix("-").trim()
            when {
                rest.isEmpty() -> {
                    // Nested block under an otherwise empty dash entry.
                    val childIndent = peekChildIndent(lines, i + 1, expectedIndent)
                        ?: throw VersificationCompileException("Empty sequence entry at line ${line.number}")
                    val (child, next) = parseBlock(lines, i + 1, childIndent)
                    items += child
                    i = next
                }
                else -> {
                    // Inline mapping start: `- key: value`.
                    val colon = indexOfKeyColon(rest)
                    if (colon != null) {
                        val key = rest.substring(0, colon).trim()
                        val after = rest.substring(colon + 1).trim()
                        val mapEntries = LinkedHashMap<String, YamlNode>()
                        if (after.isNotEmpty()) {
                            mapEntries[key] = parseScalar(after)
                            i += 1
                        } else {
                            val childIndent = peekChildIndent(lines, i + 1, expectedIndent)
                                ?: throw VersificationCompileException(
                                    "Missing value for '$key' at line ${line.number}"
                                )
                            val (child, next) = parseBlock(lines, i + 1, childIndent)
                            mapEntries[key] = child
                            i = next
                        }
                        // Further keys of the same item continue at a deeper indent than the dash.
                        val itemBodyIndent = peekContinuationIndent(lines, i, expectedIndent)
                        if (itemBodyIndent != null && itemBodyIndent > expectedIndent) {
                            val (more, next) = parseMapping(lines, i, itemBodyIndent)
                            // parseMapping already rejects duplicates among the continuation keys,
                            // so only a clash with the first key needs checking here.
                            if (more.entries.containsKey(key)) {
                                throw VersificationCompileException("Duplicate key '$key' at line ${line.number}")
                            }
                            // putAll merges continuation keys into the item; a repeated first key
                            // is reported above.
                            mapEntries.putAll(more.entries)
                            i = next
                        }
                        items += YamlMap(mapEntries)
                    } else {
                        items += parseScalar(rest)
                        i += 1
                    }
                }
            }
        }
        return YamlList(items) to i
    }

    /**
     * Returns the next line's indent only when it is deeper than the parent's; otherwise null,
     * which the callers report as a missing value.
     */
    private fun peekChildIndent(lines: List<Line>, index: Int, parentIndent: Int): Int? {
        if (index >= lines.size) return null
        val indent = lines[index].indent
        return if (indent > parentIndent) indent else null
    }

    /**
     * Returns null for a dash line, so a deeper nested sequence item is not taken as a further key
     * of the current item.
     */
    private fun peekContinuationIndent(lines: List<Line>, index: Int, listIndent: Int): Int? {
        if (index >= lines.size) return null
        val line = lines[index]
        if (line.indent <= listIndent) return null
        if (line.content.startsWith("- ")) return null
        return line.indent
    }

    /**
     * A key colon is an unquoted `:` that either ends a non-empty key without spaces
     * or is followed by whitespace or the end of the line.
     */
    private fun indexOfKeyColon(content: String): Int? {
        // Unlike stripComment, any single quote toggles the quoted state here, so a colon that
        // comes after an apostrophe is not found.
        var inSingle = false
        var inDouble = false
        for (i in content.indices) {
            val c = content[i]
            when {
                c == '\'' && !inDouble -> inSingle = !inSingle
                c == '"' && !inSingle -> inDouble = !inDouble
                c == ':' && !inSingle && !inDouble -> {
                    val beforeOk = i == 0 || content[i - 1].isWhitespace() || content[i - 1].isLetterOrDigit() ||
                        content[i - 1] == '_' || content[i - 1] == '+' || content[i - 1] == '-'
                    val afterOk = i + 1 == content.length || content[i + 1].isWhitespace()
                    if (afterOk || i + 1 < content.length) {
                        // Examples: for 1:1-1:5 the key part 1 has no space, so the colon is
                        // taken. For a:b the result is the key a with the value b. For Gen 1:1 the
                        // key part Gen 1 contains a space and the colon is not followed by
                        // whitespace, so scanning goes on and returns null.
                        val keyPart = content.substring(0, i)
                        if (!keyPart.contains(' ') && keyPart.isNotEmpty()) return i
                        if (afterOk) return i
                    }
                }
            }
        }
        return null
    }

    /** Scalars: strings as-is (quotes stripped), no implicit typing or null. */
    private fun parseScalar(raw: String): YamlScalar {
        // The length check makes a lone quote character stay as it is, and a value with unmatched
        // quotes is also kept unchanged.
        val value = when {
            raw.length >= 2 && raw.startsWith('"') && raw.endsWith('"') ->
                raw.substring(1, raw.length - 1).replace("\\\"", "\"").replace("\\n", "\n")
            raw.length >= 2 && raw.startsWith('\'') && raw.endsWith('\'') ->
                raw.substring(1, raw.length - 1).replace("''", "'")
            else -> raw
        }
        return YamlScalar(value)
    }

    /**
     * These two names feed the allowed key set, the side selection and the error text in
     * parseSectionEntry, so all three always use the same spelling.
     */
    private const val NATIVE_ONLY_KEY = "native_only"
    private const val PIVOT_ONLY_KEY = "pivot_only"
}
