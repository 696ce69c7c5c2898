/*
 * A button that shrinks to 96% width and 92% height while pressed and returns to full size on
 * release, giving press feedback without a custom drawable.
 */
package xyz.lorberix.yumeijin_sindan.other

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * ボタンに押したときの動きをつけるクラス
 */
class PushButton : Button {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun setPressed(pressed: Boolean) {
        if (pressed) {
            scaleY = 0.92f
            scaleX = 0.96f
        } else {
            scaleY = 1.0f
            scaleX = 1.0f
        }
        super.setPressed(pressed)
    }
}
