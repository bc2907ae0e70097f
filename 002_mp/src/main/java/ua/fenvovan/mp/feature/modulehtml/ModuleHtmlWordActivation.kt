package ua.fenvovan.mp.feature.modulehtml

/**
 * A word activated inside module HTML content, with its bounding rect.
 *
 * When [scrollAnchor] is set, [currentTop] shifts [top] by the anchor's current vertical offset.
 */
data class ModuleHtmlWordActivation(
    val word: String,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
    val scrollAnchor: ModuleHtmlScrollTracker.Anchor? = null,
) {
    /**
     * Subtracts the anchor's current vertical offset so the rect follows content scrolled since
     * activation. Without an anchor, top is returned as is.
     */
    fun currentTop(): Float = top - (scrollAnchor?.offsetYPx() ?: 0f)
}

// Reports the word under a tap (TAP) or a double tap (DOUBLE_TAP) through
// window.InjectedNativeCode.onWordActivated with its viewport box; OFF reports nothing. Taps on
// links are left to the hyperlink bridge.
val moduleHtmlWordActivationJavaScript: String = """
        (function () {
          function wordRangeAt(x, y) {
            var range = null;
            if (document.caretRangeFromPoint) {
              range = document.caretRangeFromPoint(x, y);
            } else if (document.caretPositionFromPoint) {
              var position = document.caretPositionFromPoint(x, y);
              if (position) {
                range = document.createRange();
                range.setStart(position.offsetNode, position.offset);
              }
            }
            if (!range || !range.startContainer || range.startContainer.nodeType !== 3) return null;
            var text = range.startContainer.textContent || '';
            var start = range.startOffset;
            var end = range.startOffset;
            var isWordChar = function (ch) { return /[\p{L}\p{N}'’-]/u.test(ch); };
            while (start > 0 && isWordChar(text.charAt(start - 1))) start--;
            while (end < text.length && isWordChar(text.charAt(end))) end++;
            if (start === end) return null;
            var wordRange = document.createRange();
            wordRange.setStart(range.startContainer, start);
            wordRange.setEnd(range.startContainer, end);
            return wordRange;
          }
          function activate(event) {
            var node = event.target;
            while (node && node.tagName !== 'A') node = node.parentElement;
            if (node) return;
            var wordRange = wordRangeAt(event.clientX, event.clientY);
            if (!wordRange) return;
            var rect = wordRange.getBoundingClientRect();
            if (!window.$ModuleHtmlInjectedNativeObjectName) return;
            window.$ModuleHtmlInjectedNativeObjectName.onWordActivated(
              wordRange.toString(), rect.left, rect.top, rect.width, rect.height);
          }
          document.addEventListener('click', function (event) {
            if (window.__mbWordActivationMode === 'TAP') activate(event);
          });
          document.addEventListener('dblclick', function (event) {
            if (window.__mbWordActivationMode === 'DOUBLE_TAP') activate(event);
          });
        })();
    """.trimIndent()
