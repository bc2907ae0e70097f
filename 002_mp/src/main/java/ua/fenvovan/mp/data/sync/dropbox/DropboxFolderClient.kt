package ua.fenvovan.mp.data.sync.dropbox

/** Заменяет символы с кодом от 127 и выше на последовательности вида \uXXXX для заголовка Dropbox-API-Arg. */
fun encodeDropboxApiArgHeader(json: String): String =
    buildString(json.length) {
        for (ch in json) {
            val code = ch.code
            if (code >= 127) {
                append("\\u")
                append(code.toString(16).padStart(4, '0'))
            } else {
                append(ch)
            }
        }
    }
