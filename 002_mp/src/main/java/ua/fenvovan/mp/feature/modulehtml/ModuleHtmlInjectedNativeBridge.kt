/*
 * Lets module HTML call native code: withModuleHtmlInjectedNativeBridge embeds a script that
 * defines window.InjectedNativeCode with showFullScreenHtml and onWordActivated. The script
 * interpolates the constants declared here, so the page and the native side agree on the object
 * name and message type. showFullScreenHtml turns a null argument into an empty string.
 * onWordActivated turns a null word into an empty string and any non-numeric coordinate into 0. It
 * sends its payload as a JSON string to ModuleHtmlWordActivationBridge, or as an object to the
 * webkit handler. Errors from every transport are swallowed.
 */
package ua.fenvovan.mp.feature.modulehtml

/**
 * Also serves as the name of the webkit message handler that receives full-screen requests in the
 * script.
 */
const val ModuleHtmlInjectedNativeObjectName = "InjectedNativeCode"
/**
 * Type field of the parent.postMessage fallback used for full-screen requests.
 */
const val ModuleHtmlFullScreenMessageType = "fenvovan-module-html-fullscreen"

internal fun String.withModuleHtmlInjectedNativeBridge(): String {
    // Blank content returns unchanged, so it never receives a lone script.
    if (isBlank()) {
        return this
    }

    // Inserts the bridge script right before the closing body tag,
    // or appends it when the document has none.
    val script = buildString {
        // appendLine ends each part with a newline, keeping the tags and the code on separate
        // lines.
        appendLine("<script>")
        appendLine(ModuleHtmlInjectedNativeBridgeJavaScript)
        appendLine("</script>")
    }
    // Also matches variants such as an uppercase tag or one with spaces before the bracket; only
    // the first match is used.
    val bodyCloseTagRegex = Regex("</body\\s*>", RegexOption.IGNORE_CASE)
    val bodyCloseTagMatch = bodyCloseTagRegex.find(this)

    return if (bodyCloseTagMatch != null) {
        // Equal start and end indices insert without removing anything, so the closing tag stays
        // right after the script.
        replaceRange(
            startIndex = bodyCloseTagMatch.range.first,
            endIndex = bodyCloseTagMatch.range.first,
            replacement = script
        )
    } else {
        this + script
    }
}

// Defines window.InjectedNativeCode unless both of its methods already exist.
// Each call is forwarded to whichever native transport is present, falling
// back to parent.postMessage.
val ModuleHtmlInjectedNativeBridgeJavaScript: String = """
        (function () {
          if (window.$ModuleHtmlInjectedNativeObjectName && window.$ModuleHtmlInjectedNativeObjectName.showFullScreenHtml &&
              window.$ModuleHtmlInjectedNativeObjectName.onWordActivated) return;
          var existing = window.$ModuleHtmlInjectedNativeObjectName || {};
          window.$ModuleHtmlInjectedNativeObjectName = {
            showFullScreenHtml: existing.showFullScreenHtml || function (html) {
              var payload = html == null ? '' : String(html);
              try {
                if (window.webkit && window.webkit.messageHandlers &&
                    window.webkit.messageHandlers.$ModuleHtmlInjectedNativeObjectName) {
                  window.webkit.messageHandlers.$ModuleHtmlInjectedNativeObjectName.postMessage(payload);
                  return;
                }
              } catch (e) {}
              try {
                parent.postMessage({ type: '$ModuleHtmlFullScreenMessageType', html: payload }, '*');
              } catch (e2) {}
            },
            onWordActivated: existing.onWordActivated || function (word, left, top, width, height) {
              var payload = {
                word: String(word == null ? '' : word),
                left: Number(left) || 0,
                top: Number(top) || 0,
                width: Number(width) || 0,
                height: Number(height) || 0
              };
              try {
                if (window.ModuleHtmlWordActivationBridge &&
                    window.ModuleHtmlWordActivationBridge.postWordActivation) {
                  window.ModuleHtmlWordActivationBridge.postWordActivation(JSON.stringify(payload));
                  return;
                }
              } catch (e0) {}
              try {
                if (window.webkit && window.webkit.messageHandlers &&
                    window.webkit.messageHandlers.ModuleHtmlWordActivation) {
                  window.webkit.messageHandlers.ModuleHtmlWordActivation.postMessage(payload);
                  return;
                }
              } catch (e) {}
              try {
                parent.postMessage({
                  type: 'fenvovan-module-html-word-activation',
                  word: payload.word,
                  left: payload.left,
                  top: payload.top,
                  width: payload.width,
                  height: payload.height
                }, '*');
              } catch (e2) {}
            }
          };
        })();
    """.trimIndent()
