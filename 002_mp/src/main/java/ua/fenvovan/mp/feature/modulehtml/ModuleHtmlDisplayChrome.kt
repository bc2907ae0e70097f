/*
 * Builds the scripts and markup edits that let module HTML pages talk to their host: link clicks,
 * word activation and find-in-page, plus injected background and base-URL tags. The find script
 * installs one window.__mbFindApi object, and its marks array and active index persist between
 * calls, so next and prev only move through highlights that an earlier find created. The host can
 * run a find action by evaluating the moduleHtmlFindJavaScriptCall output and reading the JSON it
 * returns through parseModuleHtmlFindResultJson. It can also post a find message, which the bridge
 * listener answers with a find-result message. Link clicks are intercepted in the page and posted
 * to the parent as href messages.
 */
package ua.fenvovan.mp.feature.modulehtml

import kotlin.ranges.coerceIn
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Centers the first .fenvovan-tts-unit element; if scrollIntoView rejects the options object, it
 * falls back to aligning the element to the top.
 */
val ModuleHtmlTtsUnitScrollJavaScript = """
(function(){
  var el = document.querySelector('.fenvovan-tts-unit');
  if (el && el.scrollIntoView) {
    try { el.scrollIntoView({block:'center', inline:'nearest'}); }
    catch (e) { el.scrollIntoView(true); }
  }
})();
""".trimIndent()

/** Find-in-page script; defines `window.__mbFindApi` once and returns it. */
val ModuleHtmlFindJavaScript = """
(function(){
  if (!window.__mbFindApi) {
    window.__mbFindApi = {
      marks: [],
      active: -1,
      clear: function() {
        var marks = this.marks;
        for (var i = 0; i < marks.length; i++) {
          var m = marks[i];
          var p = m.parentNode;
          if (!p) continue;
          p.replaceChild(document.createTextNode(m.textContent), m);
          p.normalize();
        }
        this.marks = [];
        this.active = -1;
        return {count:0, index:-1};
      },
      setActive: function(i) {
        if (this.marks.length === 0) {
          this.active = -1;
          return {count:0, index:-1};
        }
        if (this.active >= 0 && this.marks[this.active]) {
          this.marks[this.active].style.backgroundColor = '#fff59d';
        }
        this.active = i;
        var m = this.marks[this.active];
        if (m) {
          m.style.backgroundColor = '#ff9800';
          if (m.scrollIntoView) {
            try { m.scrollIntoView({block:'center', inline:'nearest'}); }
            catch (e) { m.scrollIntoView(true); }
          }
        }
        return {count:this.marks.length, index:this.active};
      },
      find: function(query) {
        this.clear();
        if (!query) return {count:0, index:-1};
        var q = String(query).toLowerCase();
        if (!q) return {count:0, index:-1};
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null);
        var hits = [];
        var node;
        while ((node = walker.nextNode())) {
          var text = node.nodeValue;
          if (!text) continue;
          var lower = text.toLowerCase();
          var idx = 0;
          while ((idx = lower.indexOf(q, idx)) !== -1) {
            hits.push({node: node, start: idx, len: q.length});
            idx += q.length;
          }
        }
        for (var i = hits.length - 1; i >= 0; i--) {
          var h = hits[i];
          try {
            h.node.splitText(h.start + h.len);
            var matchNode = h.node.splitText(h.start);
            var mark = document.createElement('mark');
            mark.setAttribute('class', 'fenvovan-find');
            mark.style.backgroundColor = '#fff59d';
            mark.style.color = '#000';
            matchNode.parentNode.replaceChild(mark, matchNode);
            mark.appendChild(matchNode);
            this.marks.unshift(mark);
          } catch (e) {}
        }
        if (this.marks.length) return this.setActive(0);
        return {count:0, index:-1};
      },
      next: function() {
        if (this.marks.length === 0) return {count:0, index:-1};
        if (this.active < 0) return this.setActive(0);
        if (this.active >= this.marks.length - 1) {
          return {count:this.marks.length, index:this.active};
        }
        return this.setActive(this.active + 1);
      },
      prev: function() {
        if (this.marks.length === 0) return {count:0, index:-1};
        if (this.active <= 0) return {count:this.marks.length, index:this.active};
        return this.setActive(this.active - 1);
      }
    };
  }
  return window.__mbFindApi;
})();
""".trimIndent()

/**
 * Message type the click bridge posts to the parent, carrying the clicked anchor's raw href
 * attribute.
 */
const val ModuleHtmlHrefMessageType = "fenvovan-module-html-href"

/**
 * The bridge listener compares incoming messages against this same literal text.
 */
const val ModuleHtmlFindMessageType = "fenvovan-module-html-find"

const val ModuleHtmlFindResultMessageType = "fenvovan-module-html-find-result"

/**
 * Produces a script whose last expression is the JSON text of a {count, index} result. For
 * example, FIND with query a"b ends in JSON.stringify(__mbFindApi.find("a\"b")).
 */
fun moduleHtmlFindJavaScriptCall(request: ModuleHtmlFindRequest): String {
    val queryLiteral = jsStringLiteral(request.query)
    val call = when (request.action) {
        // NONE yields an empty result without touching the API, so existing highlights stay on the
        // page.
        ModuleHtmlFindAction.NONE -> "({count:0,index:-1})"
        ModuleHtmlFindAction.CLEAR -> "__mbFindApi.clear()"
        ModuleHtmlFindAction.NEXT -> "__mbFindApi.next()"
        ModuleHtmlFindAction.PREVIOUS -> "__mbFindApi.prev()"
        // A whitespace-only query clears the highlights rather than searching for spaces, which
        // find itself would do.
        ModuleHtmlFindAction.FIND -> if (request.query.isBlank()) {
            "__mbFindApi.clear()"
        } else {
            "__mbFindApi.find($queryLiteral)"
        }
    }
    // The installer is prepended on every call, but it only defines the API when
    // window.__mbFindApi is absent, so marks from earlier calls survive.
    return "$ModuleHtmlFindJavaScript; JSON.stringify($call);"
}

/**
 * Parses a find result JSON into (active index, match count); no matches give (-1, 0).
 */
fun parseModuleHtmlFindResultJson(json: String?): Pair<Int, Int>? {
    // Null or blank input gives null, which is distinct from the (-1, 0) no-match result.
    if (json.isNullOrBlank()) {
        return null
    }
    // Without a readable count there is no result.
    val count = Regex("\"count\"\\s*:\\s*(-?\\d+)").find(json)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
        ?: return null
    // A missing index defaults to -1 and is then clamped below.
    val index = Regex("\"index\"\\s*:\\s*(-?\\d+)").find(json)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
        ?: -1
    // Examples: count 3 with index 7 gives (2, 3), count 3 with index -1 gives (0, 3), and count 0
    // gives (-1, 0) whatever the index is.
    return if (count <= 0) -1 to 0 else index.coerceIn(0, count - 1) to count
}

/** Quotes a string as a double-quoted JavaScript literal. */
private fun jsStringLiteral(value: String): String = buildString(value.length + 2) {
    // Only tab, newline, carriage return, double quote and backslash are escaped, and every other
    // character is copied as is. For example, C:\x" becomes "C:\\x\"".
    append('"')
    value.forEach { ch ->
        when (ch) {
            '\t' -> append("\\t")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            else -> append(ch)
        }
    }
    append('"')
}

/**
 * Returns blank HTML unchanged; otherwise it adds one script block with the link bridge, the word
 * activation mode, the find API and the find message listener.
 */
fun String.withModuleHtmlHyperlinkBridge(
    wordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
): String {
    if (isBlank()) {
        return this
    }
    // The click handler is registered in the capture phase and climbs to the nearest A ancestor. A
    // click that __mbPointInsideAnchor reports as outside the anchor is swallowed, not followed.
    // The link box is reported before the href is posted. In the listener, a message without a
    // query clears the highlights whatever its action is, so NEXT and PREVIOUS messages must carry
    // the query. Any action other than CLEAR, NEXT or PREVIOUS runs a new search. The reply echoes
    // requestId so the host can match it to its request.
    val bridge = """
        <script>
        $ModuleHtmlInjectedNativeBridgeJavaScript
        (function () {
          document.addEventListener('click', function (event) {
            var node = event.target;
            while (node && node.tagName !== 'A') {
              node = node.parentElement;
            }
            if (!node) return;
            var href = node.getAttribute('href');
            if (!href) return;
            if (window.__mbPointInsideAnchor &&
                !window.__mbPointInsideAnchor(node, event.clientX, event.clientY)) {
              event.preventDefault();
              event.stopPropagation();
              return;
            }
            event.preventDefault();
            event.stopPropagation();
            // Link box first, so the host has it when the href arrives.
            if (window.__mbReportLinkRect) window.__mbReportLinkRect(event);
            parent.postMessage({ type: '$ModuleHtmlHrefMessageType', href: href }, '*');
          }, true);
        })();
        window.__mbWordActivationMode = '${wordActivationMode.name}';
        $moduleHtmlWordActivationJavaScript
        $ModuleHtmlFindJavaScript
        window.addEventListener('message', function(event) {
          var data = event.data;
          if (!data || data.type !== 'fenvovan-module-html-find') return;
          var api = window.__mbFindApi;
          if (!api) return;
          var result;
          if (data.action === 'CLEAR' || !data.query) result = api.clear();
          else if (data.action === 'NEXT') result = api.next();
          else if (data.action === 'PREVIOUS') result = api.prev();
          else result = api.find(data.query);
          try {
            parent.postMessage({
              type: 'fenvovan-module-html-find-result',
              requestId: data.requestId,
              count: result.count,
              index: result.index
            }, '*');
          } catch (e) {}
        });
        </script>
    """.trimIndent()
    // Matches a case-insensitive closing body tag, allowing whitespace before the bracket, and the
    // first such tag in the string is used.
    val bodyClose = Regex("</body\\s*>", RegexOption.IGNORE_CASE)
    // Equal start and end make replaceRange a pure insertion before the tag. With no closing body
    // tag, the script goes at the very end.
    return bodyClose.find(this)?.let { match ->
        replaceRange(match.range.first, match.range.first, bridge)
    } ?: (this + bridge)
}

/**
 * Inserts a document-level html/body background color right after the opening head tag.
 */
fun String.withWkWebViewCanvasBackgroundCss(backgroundCss: String): String {
    // Unlike the bridge, this and withHtmlBaseHref change nothing when the document has no head
    // tag.
    if (isBlank()) {
        return this
    }
    // For example, a value of " #fff " becomes <style>html,body{background-color:#fff;}</style>.
    val color = backgroundCss.trim()
    if (color.isEmpty()) {
        return this
    }
    val style = ("<style>html,body{background-color:" + color + ";}</style>")
    // The optional group requires whitespace before any attributes, so tags such as <header> do
    // not match.
    val headOpen = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    val headMatch = headOpen.find(this) ?: return this
    // range.last + 1 is the index just past the closing bracket, so the style becomes the head's
    // first child.
    return replaceRange(headMatch.range.last + 1, headMatch.range.last + 1, style)
}

fun String.withHtmlBaseHref(baseUrl: String): String {
    // Either a blank document or a blank base URL leaves the HTML untouched.
    if (isBlank() || baseUrl.isBlank()) {
        return this
    }
    // Double quotes become &quot; so the URL cannot end the href attribute early.
    val baseTag = "<base href=\"${baseUrl.replace("\"", "&quot;")}\">"
    val headOpen = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    val headMatch = headOpen.find(this) ?: return this
    // The base tag is inserted as the first child of the first head tag.
    return replaceRange(headMatch.range.last + 1, headMatch.range.last + 1, baseTag)
}
