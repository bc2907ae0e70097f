/*
 * Measures how wide HTML content really is and turns that into a layout width. The script returns
 * a CSS width, cssToPx scales it to pixels, and resolveWidthPx fits the result into Compose
 * constraints.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.ui.unit.Constraints
import kotlin.math.ceil

object ModuleHtmlContentWidth {
    // Returns the rightmost CSS extent of visible text and embedded block elements relative to the body.
    const val JAVASCRIPT: String =
        "(function(){var b=document.body;if(!b)return 0;var left=b.getBoundingClientRect().left,m=0,r=document.createRange();var w=document.createTreeWalker(b,NodeFilter.SHOW_TEXT,null);for(var n=w.nextNode();n;n=w.nextNode()){if(!n.nodeValue||!n.nodeValue.trim())continue;r.selectNodeContents(n);var rs=r.getClientRects();for(var i=0;i<rs.length;i++){if(rs[i].width>0)m=Math.max(m,rs[i].right-left);}}var e=b.querySelectorAll('img,svg,table,pre,video,canvas,iframe');for(var j=0;j<e.length;j++){m=Math.max(m,e[j].getBoundingClientRect().right-left);}return m;})()"

    fun cssToPx(cssWidth: Double, cssToPxScale: Float): Int = when {
        cssWidth <= 0 -> 0
        else -> ceil((cssWidth + 1) * cssToPxScale).toInt()
    }

    fun resolveWidthPx(constraints: Constraints, measuredContentWidthPx: Int): Int {
        // With an unbounded width the measurement is ignored and the minimum width is used, but
        // never less than 1.
        if (!constraints.hasBoundedWidth) return constraints.minWidth.coerceAtLeast(1)
        val widthIsFree = constraints.minWidth != constraints.maxWidth
        return (
            if (widthIsFree && measuredContentWidthPx > 0) {
                measuredContentWidthPx.coerceIn(
                    constraints.minWidth.coerceAtLeast(1),
                    constraints.maxWidth,
                )
            } else {
                constraints.maxWidth
            }
        ).coerceAtLeast(1)
    }
}
