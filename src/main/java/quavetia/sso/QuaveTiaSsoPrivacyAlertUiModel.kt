/*
 * Holds the styling for a privacy-consent popup and builds it from a loosely typed map. fromMap
 * starts from a default instance and overwrites each field from its key. Safe casts let a missing
 * or wrongly typed value fall back to null or to the constructor default. Frame entries go through
 * parseRect, which turns an x/y/width/height map into an android Rect. equals, hashCode and
 * toString are written out by hand and cover all twenty-four properties.
 */
package quavetia.sso

import android.graphics.Rect

/**
 * Every property is mutable and has a default, so QuaveTiaSsoPrivacyAlertUiModel() gives a usable
 * base that fromMap edits in place. A null field means no usable value was supplied.
 */
data class QuaveTiaSsoPrivacyAlertUiModel(
    // 自动拉起登录
    var clickAutoLogin: Boolean? = null,
    /* =========================== 弹窗区域 =========================== */
    // 是否显示背景遮罩
    var showMask: Boolean = true,
    // 遮罩透明度 0-1
    var maskAlpha: Double = 0.3,
    // 点击遮罩是否消失
    var clickMaskDismiss: Boolean = true,

    // 圆角数组
    var cornerRadiusArray: List<*>? = null,

    // 授权页弹窗 尺寸
    var alertFrame: Rect? = null,

    // 授权页弹窗 背景颜色
    var alertBgColor: Int? = null,

    /* =========================== 标题区域 =========================== */
    // 标题内容
    var titleContent: String = "请阅读并同意以下条款",
    // 标题的字体颜色
    var titleColor: Int? = null,

    // 标题的字号
    var titleTextSize: Double? = null,

    // 标题栏的位置
    var titleFrame: Rect? = null,

    /* =========================== 隐私条款 =========================== */
    // 隐私条款的字体颜色
    var contentBaseColor: Int? = null,
    // 隐私条款内容颜色
    var contentColor: Int? = null,
    // 隐私条款的字号
    var contentSize: Double? = null,
    // 隐私条款的位置
    var contentFrame: Rect? = null,
    // 隐私条款  前缀
    var contentPreText: String? = null,
    // 隐私条款  后缀
    var contentSufText: String? = null,

    /* =========================== 登录按钮 =========================== */
    // 登录按钮背景图
    var btnBgImagePath: String? = null,
    // 登录按钮的文字
    var btnContent: String = "同意并继续",

    // 登录按钮的字体颜色
    var btnColor: Int? = null,
    // 登录按钮的字号
    var btnTextSize: Double? = null,
    // 登录按钮的位置
    var btnFrame: Rect? = null,

    /* =========================== 自定义的关闭按钮 =========================== */
    // 关闭按钮图片
    var closeImagePath: String? = null,
    // 关闭按钮的位置
    var closeFrame: Rect? = null
) {

    /**
     * Checks identity first, then each property in declaration order, and returns false at the
     * first difference. When adding a field, update this list, hashCode and toString together.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuaveTiaSsoPrivacyAlertUiModel) return false

        if (clickAutoLogin != other.clickAutoLogin) return false
        if (showMask != other.showMask) return false
        // compareTo uses Double's total ordering instead of ==. Two NaN alphas therefore count as
        // equal, and 0.0 differs from -0.0, which agrees with how Double.hashCode treats them.
        if (maskAlpha.compareTo(other.maskAlpha) != 0) return false
        if (clickMaskDismiss != other.clickMaskDismiss) return false
        if (cornerRadiusArray != other.cornerRadiusArray) return false
        if (alertFrame != other.alertFrame) return false
        if (alertBgColor != other.alertBgColor) return false
        if (titleContent != other.titleContent) return false
        if (titleColor != other.titleColor) return false
        if (titleTextSize != other.titleTextSize) return false
        if (titleFrame != other.titleFrame) return false
        if (contentBaseColor != other.contentBaseColor) return false
        if (contentColor != other.contentColor) return false
        if (contentSize != other.contentSize) return false
        if (contentFrame != other.contentFrame) return false
        if (contentPreText != other.contentPreText) return false
        if (contentSufText != other.contentSufText) return false
        if (btnBgImagePath != other.btnBgImagePath) return false
        if (btnContent != other.btnContent) return false
        if (btnColor != other.btnColor) return false
        if (btnTextSize != other.btnTextSize) return false
        if (btnFrame != other.btnFrame) return false
        if (closeImagePath != other.closeImagePath) return false
        if (closeFrame != other.closeFrame) return false

        return true
    }

    override fun hashCode(): Int {
        // On a nullable property, hashCode is Kotlin's extension that returns 0 for null, so unset
        // fields hash without throwing. Each later step multiplies the running value by 31 before
        // adding the next field.
        var result = clickAutoLogin.hashCode()
        result = 31 * result + showMask.hashCode()
        result = 31 * result + maskAlpha.hashCode()
        result = 31 * result + clickMaskDismiss.hashCode()
        result = 31 * result + cornerRadiusArray.hashCode()
        result = 31 * result + alertFrame.hashCode()
        result = 31 * result + alertBgColor.hashCode()
        result = 31 * result + titleContent.hashCode()
        result = 31 * result + titleColor.hashCode()
        result = 31 * result + titleTextSize.hashCode()
        result = 31 * result + titleFrame.hashCode()
        result = 31 * result + contentBaseColor.hashCode()
        result = 31 * result + contentColor.hashCode()
        result = 31 * result + contentSize.hashCode()
        result = 31 * result + contentFrame.hashCode()
        result = 31 * result + contentPreText.hashCode()
        result = 31 * result + contentSufText.hashCode()
        result = 31 * result + btnBgImagePath.hashCode()
        result = 31 * result + btnContent.hashCode()
        result = 31 * result + btnColor.hashCode()
        result = 31 * result + btnTextSize.hashCode()
        result = 31 * result + btnFrame.hashCode()
        result = 31 * result + closeImagePath.hashCode()
        result = 31 * result + closeFrame.hashCode()
        return result
    }

    override fun toString(): String {
        return "QuaveTiaSsoPrivacyAlertUiModel(clickAutoLogin=$clickAutoLogin, showMask=$showMask, maskAlpha=$maskAlpha, clickMaskDismiss=$clickMaskDismiss, cornerRadiusArray=$cornerRadiusArray, alertFrame=$alertFrame, alertBgColor=$alertBgColor, titleContent=$titleContent, titleColor=$titleColor, titleTextSize=$titleTextSize, titleFrame=$titleFrame, contentBaseColor=$contentBaseColor, contentColor=$contentColor, contentSize=$contentSize, contentFrame=$contentFrame, contentPreText=$contentPreText, contentSufText=$contentSufText, btnBgImagePath=$btnBgImagePath, btnContent=$btnContent, btnColor=$btnColor, btnTextSize=$btnTextSize, btnFrame=$btnFrame, closeImagePath=$closeImagePath, closeFrame=$closeFrame)"
    }

    companion object {

        /**
         * Scalar reads use as?, so an absent key or a value of another type falls back quietly.
         * Frame reads skip a null or absent entry. A frame entry that is present but not a map
         * fails the hard cast and throws.
         */
        fun fromMap(map: Map<String, Any?>): QuaveTiaSsoPrivacyAlertUiModel {
            return QuaveTiaSsoPrivacyAlertUiModel().apply {
                // The key read here is autoLogin, not the property name, so callers must send that
                // key.
                clickAutoLogin = map["autoLogin"] as? Boolean
                showMask = map["showMask"] as? Boolean ?: true
                // Only a Double passes this cast, so an alpha sent as the integer 1 falls back to
                // 0.3. titleTextSize, contentSize and btnTextSize follow the same rule but become
                // null instead.
                maskAlpha = map["maskAlpha"] as? Double ?: 0.3
                clickMaskDismiss = map["clickMaskDismiss"] as? Boolean ?: true
                cornerRadiusArray = map["cornerRadiusArray"] as? List<*>
                map["alertFrame"]?.let {
                    this.alertFrame = parseRect(it as Map<String, Any>)
                }
                // Colors accept any Number. toInt keeps the low 32 bits, so a Long such as
                // 4294967295 becomes -1.
                alertBgColor = (map["alertBgColor"] as? Number)?.toInt()
                // An absent title gives the same default string as the constructor. The button
                // text at btnContent works the same way, so each default must be changed in both
                // places.
                titleContent = map["titleContent"] as? String ?: "请阅读并同意以下条款"
                titleColor = (map["titleColor"] as? Number)?.toInt()
                titleTextSize = map["titleTextSize"] as? Double
                map["titleFrame"]?.let {
                    titleFrame = parseRect(it as Map<String, Any>)
                }
                contentBaseColor = (map["contentBaseColor"] as? Number)?.toInt()
                contentColor = (map["contentColor"] as? Number)?.toInt()
                contentSize = map["contentSize"] as? Double
                map["contentFrame"]?.let {
                    contentFrame = parseRect(it as Map<String, Any>)
                }
                contentPreText = map["contentPreText"] as? String
                contentSufText = map["contentSufText"] as? String
                btnBgImagePath = map["btnBgImagePath"] as? String
                map["btnFrame"]?.let {
                    btnFrame = parseRect(it as Map<String, Any>)
                }
                btnContent = map["btnContent"] as? String ?: "同意并继续"
                btnTextSize = map["btnTextSize"] as? Double
                btnColor = (map["btnColor"] as? Number)?.toInt()
                map["btnFrame"]?.let {
                    btnFrame = parseRect(it as Map<String, Any>)
                }
                closeImagePath = map["closeImagePath"] as? String
                map["closeFrame"]?.let {
                    closeFrame = parseRect(it as Map<String, Any>)
                }
            }
        }

        /**
         * Every coordinate must be a Double. A missing key or an Int value throws instead of
         * returning null, so the result is null only when the map itself is null. Width and height
         * become right and bottom edges. Each part is truncated before the addition, so x 10.7
         * with width 100.9 gives left 10 and right 110.
         */
        private fun parseRect(map: Map<String, Any?>?): Rect? {
            return map?.let {
                Rect(
                    (it["x"] as Double).toInt(),
                    (it["y"] as Double).toInt(),
                    (it["x"] as Double).toInt() + (it["width"] as Double).toInt(),
                    (it["y"] as Double).toInt() + (it["height"] as Double).toInt()
                )
            }
        }
    }

}
