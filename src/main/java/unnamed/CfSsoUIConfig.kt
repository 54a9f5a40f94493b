/*
 * Holds a large set of mutable layout and styling values and builds them from a loosely typed
 * key/value map. Frames are Android Rects, colors are Ints, font sizes, weights and alphas are
 * Doubles, images and texts are Strings, and several groups are untyped lists. A caller hands a
 * map to ConfigParser.parse. It starts from a default instance and overwrites each property whose
 * key is present and non-null. It uses parseRect and parseEdgeInsets for nested maps and
 * PrivacyAlertUiModel.fromMap for the alert section. equals, hashCode and toString are written out
 * by hand over every property, so a new property has to be added to all three and to parse.
 */
package unnamed

import android.graphics.Color
import android.graphics.Rect
import quavetia.sso.QuaveTiaSsoPrivacyAlertUiModel as PrivacyAlertUiModel

/**
 * Every constructor parameter has a default, so CfSsoUIConfig() yields a baseline that parse then
 * fills in, and every property is a var so it can be set after construction. A null in a nullable
 * property means the value was never supplied. A few properties have fixed non-null defaults: each
 * font weight is 0.4, alertBlurViewColor is Color.BLACK at alpha 0.5, contentViewColor is
 * Color.WHITE at alpha 1.0, and numberColor is Color.BLACK. The List<*> properties keep their
 * elements untyped, and nothing here checks what those elements are.
 */
class CfSsoUIConfig(
    //导航栏区域
    var frame: Rect? = null,
    var isNavHidden: Boolean = false,//是否隐藏导航栏
    var navColor: Int? = null,//导航栏背景颜色
    var navTitle: String? = null,//导航栏标题
    var navTitleColor: Int? = null,//导航栏标题颜色
    var navTitleFontSize: Double? = null,//导航栏标题字体大小
    var navTitleFontWeight: Double = 0.4,//导航栏标题字体粗度
    var navBackImage: String? = null,//导航栏返回按钮背景图片
    var navBackImageFrame: Rect? = null,//导航栏返回按钮位置
    var navTitleFrame: Rect? = null,//导航栏标题位置
    //背景区域
    var backgroundColor: Int? = null,//界面背景颜色
    var backgroundImage: String? = null,//背景图片
    var backgroundImageContentMode: Int? = null,//背景图片的显示模式
    //AlertWindow 区域
    var alertBlurViewColor: Int = Color.BLACK,//弹窗阴影视图颜色
    var alertBlurViewAlpha: Double = 0.5,//弹窗阴影视图透明度
    var contentViewColor: Int = Color.WHITE,
    var contentViewAlpha: Double = 1.0,
    var alertCornerRadiusArray: List<*>? = null,//弹窗视图圆角
    var alertTitleBarColor: Int? = null,//弹窗标题栏颜色
    var isAlertTitleHidden: Boolean = false,//是否隐藏弹窗标题栏
    var alertTitle: String? = null,//弹窗标题
    var alertTitleColor: Int? = null,//弹窗标题颜色
    var alertTitleFontSize: Double? = null,//弹窗标题字号
    var alertTitleFontWeight: Double = 0.4,//弹窗标题字体粗度
    var alertCloseImage: String? = null,//弹窗标题栏关闭按钮图片
    var isAlertCloseItemHidden: Boolean = false,//是否隐藏关闭按钮
    var alertTitleBarHeight: Double? = null,//弹窗标题栏高度
    var alertTitleFrame: Rect? = null,//alertTitle的位置
    var alertCloseItemFrame: Rect? = null,//alertCloseItem的位置
    //logo框区域
    var logoImage: String? = null,//logo图片
    var isLogoHidden: Boolean? = null,//是否隐藏logo图片
    var logoImageFrame: Rect? = null,//logo图片的位置
    var slogan: String? = null,//slogan 标题
    var sloganColor: Int? = null,//slogan 标题颜色
    var sloganFontSize: Double? = null,//slogan 字体大小
    var sloganFontWeight: Double = 0.4,//slogan 字体粗度
    var isSloganHidden: Boolean = false,//是否隐藏slogan
    var sloganFrame: Rect? = null,//slogan框位置
    //手机号码框区域
    var numberColor: Int = Color.BLACK,//字体颜色
    var numberFontSize: Double? = null,//字体大小
    var numberFontWeight: Double = 0.4,//手机号码字体粗度
    var numberFrame: Rect? = null,//手机号码框位置
    //“一键登录”按钮区域
    var loginBtnText: String? = null,//“一键登录”按钮文字
    var loginBtnTextColor: Int? = null,//“一键登录”按钮文字颜色
    var loginBtnTextFontSize: Double? = null,//“一键登录”按钮文字字号
    var loginBtnTextFontWeight: Double = 0.4,//“一键登录”字体粗度
    var loginBtnBgImgs: List<*>? = null,//“一键登录”按钮背景图片数组
    var loginBtnFrame: Rect? = null,//“一键登录”按钮位置
    //"勾选框”按钮区域
    var checkBoxImgs: List<*>? = null,//checkBox背景图片数组
    var checkBoxImageEdgeInsets: EdgeInsets? = null,//checkBox图片的边距
    var isCheckBoxChecked: Boolean = false,//checkBox默认是否选中
    var isCheckBoxHidden: Boolean = false,//是否隐藏checkBox
    var checkBoxWH: Double? = null,//checkBox宽高
    var checkBoxVerticalCenter: Boolean = false,//checkBox是否垂直居中
    //“条款”区域
    var privacyOne: List<*>? = null,//隐私条款一
    var privacyTwo: List<*>? = null,//隐私条款二
    var privacyThree: List<*>? = null,//隐私条款三
    var privacyConnectTexts: List<*>? = null,//条款的连接词
    var privacyColor: Int? = null,//隐私条款其它文字的颜色
    var privacyOperatorColor: Int? = null,//隐私条款运营商名称颜色
    var privacyOneColor: Int? = null,//隐私条款一的名称颜色
    var privacyTwoColor: Int? = null,//隐私条款二的名称颜色
    var privacyThreeColor: Int? = null,//隐私条款三的名称颜色
    var privacyPreText: String? = null,//隐私条款：开头协议前文字
    var privacySufText: String? = null,//隐私条款：结尾文字
    var privacyOperatorPreText: String? = null,//隐私条款：运营商协议前文字
    var privacyOperatorSufText: String? = null,//隐私条款：运营商协议后文字
    var privacyOperatorIndex: Int? = null,//隐私运营商协议的位置
    var privacyFontSize: Double? = null,//隐私条款文字字体大小
    var privacyFontWeight: Double = 0.4,//隐私条款文字字体粗度
    var privacyLineSpaceDp: Double? = null,//隐私条款的行间距
    var privacyOperatorUnderline: Boolean = false,//运营商协议是否需要下划线
    var expandAuthPageCheckedScope: Boolean = false,//是否扩大运营商checkBox选中范围
    var privacyFrame: Rect? = null,//隐私条款位置
    //“切换”按钮区域
    var changeBtnTitle: String? = null,//切换按钮标题
    var changeBtnColor: Int? = null,//切换按钮标题颜色
    var changeBtnFontSize: Double? = null,//切换按钮标题字号
    var changeBtnFontWeight: Double = 0.4,//切换按钮标题字体粗度
    var isChangeBtnHidden: Boolean = false,//是否隐藏切换按钮
    var changeBtnFrame: Rect? = null,//切换按钮位置

    var privacyNavColor: Int? = null,//协议页面导航栏背景颜色
    var privacyNavTitleFontSize: Double? = null,//协议页面导航栏标题字号
    var privacyNavTitleFontWeight: Double = 0.4,//协议页面导航栏标题字体粗度
    var privacyNavTitleColor: Int? = null,//协议页面导航栏标题颜色
    var privacyNavBackImage: String? = null,//协议页面导航栏返回按钮图片

    var useDialog: Boolean? = null,//使用dialog样式
    var dialogBottomStyle: Boolean? = null,//页面样式
    var maskCloseDialog: Boolean? = null,//点击遮罩关闭dialog
    var privacyAlertUiModel: PrivacyAlertUiModel? = null,//弹出隐私页面ui配置
) {


    // Compares the two objects property by property in declaration order and returns false at the
    // first difference. The reference check and the type check run first, so comparing an object
    // with itself or with a non-config value costs nothing more.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CfSsoUIConfig) return false

        if (frame != other.frame) return false
        if (isNavHidden != other.isNavHidden) return false
        if (navColor != other.navColor) return false
        if (navTitle != other.navTitle) return false
        if (navTitleColor != other.navTitleColor) return false
        // The cast to Any? makes this comparison use boxed Double.equals rather than IEEE
        // comparison of nullable Doubles. Two NaN sizes therefore count as equal, and 0.0 and -0.0
        // count as different. This matches Double.hashCode, so an object holding NaN still equals
        // itself and keeps the equals/hashCode contract. The same cast appears on every nullable
        // Double below.
        if (navTitleFontSize as Any? != other.navTitleFontSize) return false
        // For non-null Doubles, compareTo gives the same total ordering as the boxed comparison
        // above: NaN matches NaN and -0.0 differs from 0.0. This keeps the weight and alpha checks
        // consistent with the hash terms in hashCode.
        if (navTitleFontWeight.compareTo(other.navTitleFontWeight) != 0) return false
        if (navBackImage != other.navBackImage) return false
        if (navBackImageFrame != other.navBackImageFrame) return false
        if (navTitleFrame != other.navTitleFrame) return false
        if (backgroundColor != other.backgroundColor) return false
        if (backgroundImage != other.backgroundImage) return false
        if (backgroundImageContentMode != other.backgroundImageContentMode) return false
        if (alertBlurViewColor != other.alertBlurViewColor) return false
        if (alertBlurViewAlpha.compareTo(other.alertBlurViewAlpha) != 0) return false
        if (contentViewColor != other.contentViewColor) return false
        if (contentViewAlpha.compareTo(other.contentViewAlpha) != 0) return false
        // Lists compare element by element through List.equals, so the same items in a different
        // order make the configs unequal. A null list and an empty list also differ.
        if (alertCornerRadiusArray != other.alertCornerRadiusArray) return false
        if (alertTitleBarColor != other.alertTitleBarColor) return false
        if (isAlertTitleHidden != other.isAlertTitleHidden) return false
        if (alertTitle != other.alertTitle) return false
        if (alertTitleColor != other.alertTitleColor) return false
        if (alertTitleFontSize as Any? != other.alertTitleFontSize) return false
        if (alertTitleFontWeight.compareTo(other.alertTitleFontWeight) != 0) return false
        if (alertCloseImage != other.alertCloseImage) return false
        if (isAlertCloseItemHidden != other.isAlertCloseItemHidden) return false
        if (alertTitleBarHeight as Any? != other.alertTitleBarHeight) return false
        if (alertTitleFrame != other.alertTitleFrame) return false
        if (alertCloseItemFrame != other.alertCloseItemFrame) return false
        if (logoImage != other.logoImage) return false
        // isLogoHidden is a nullable Boolean, so null, false and true are three distinct states in
        // this comparison. The other visibility flags here are plain Booleans with only two
        // states.
        if (isLogoHidden != other.isLogoHidden) return false
        if (logoImageFrame != other.logoImageFrame) return false
        if (slogan != other.slogan) return false
        if (sloganColor != other.sloganColor) return false
        if (sloganFontSize as Any? != other.sloganFontSize) return false
        if (sloganFontWeight.compareTo(other.sloganFontWeight) != 0) return false
        if (isSloganHidden != other.isSloganHidden) return false
        if (sloganFrame != other.sloganFrame) return false
        if (numberColor != other.numberColor) return false
        if (numberFontSize as Any? != other.numberFontSize) return false
        if (numberFontWeight.compareTo(other.numberFontWeight) != 0) return false
        if (numberFrame != other.numberFrame) return false
        if (loginBtnText != other.loginBtnText) return false
        if (loginBtnTextColor != other.loginBtnTextColor) return false
        if (loginBtnTextFontSize as Any? != other.loginBtnTextFontSize) return false
        if (loginBtnTextFontWeight.compareTo(other.loginBtnTextFontWeight) != 0) return false
        if (loginBtnBgImgs != other.loginBtnBgImgs) return false
        if (loginBtnFrame != other.loginBtnFrame) return false
        if (checkBoxImgs != other.checkBoxImgs) return false
        // EdgeInsets compares its four sides through its own equals, declared further down in this
        // class.
        if (checkBoxImageEdgeInsets != other.checkBoxImageEdgeInsets) return false
        if (isCheckBoxChecked != other.isCheckBoxChecked) return false
        if (isCheckBoxHidden != other.isCheckBoxHidden) return false
        if (checkBoxWH as Any? != other.checkBoxWH) return false
        if (checkBoxVerticalCenter != other.checkBoxVerticalCenter) return false
        if (privacyOne != other.privacyOne) return false
        if (privacyTwo != other.privacyTwo) return false
        if (privacyThree != other.privacyThree) return false
        if (privacyConnectTexts != other.privacyConnectTexts) return false
        if (privacyColor != other.privacyColor) return false
        if (privacyOperatorColor != other.privacyOperatorColor) return false
        if (privacyOneColor != other.privacyOneColor) return false
        if (privacyTwoColor != other.privacyTwoColor) return false
        if (privacyThreeColor != other.privacyThreeColor) return false
        if (privacyPreText != other.privacyPreText) return false
        if (privacySufText != other.privacySufText) return false
        if (privacyOperatorPreText != other.privacyOperatorPreText) return false
        if (privacyOperatorSufText != other.privacyOperatorSufText) return false
        if (privacyOperatorIndex != other.privacyOperatorIndex) return false
        if (privacyFontSize as Any? != other.privacyFontSize) return false
        if (privacyFontWeight.compareTo(other.privacyFontWeight) != 0) return false
        if (privacyLineSpaceDp as Any? != other.privacyLineSpaceDp) return false
        if (privacyOperatorUnderline != other.privacyOperatorUnderline) return false
        if (expandAuthPageCheckedScope != other.expandAuthPageCheckedScope) return false
        if (privacyFrame != other.privacyFrame) return false
        if (changeBtnTitle != other.changeBtnTitle) return false
        if (changeBtnColor != other.changeBtnColor) return false
        if (changeBtnFontSize as Any? != other.changeBtnFontSize) return false
        if (changeBtnFontWeight.compareTo(other.changeBtnFontWeight) != 0) return false
        if (isChangeBtnHidden != other.isChangeBtnHidden) return false
        if (changeBtnFrame != other.changeBtnFrame) return false
        if (privacyNavColor != other.privacyNavColor) return false
        if (privacyNavTitleFontSize as Any? != other.privacyNavTitleFontSize) return false
        if (privacyNavTitleFontWeight.compareTo(other.privacyNavTitleFontWeight) != 0) return false
        if (privacyNavTitleColor != other.privacyNavTitleColor) return false
        if (privacyNavBackImage != other.privacyNavBackImage) return false
        if (useDialog != other.useDialog) return false
        if (dialogBottomStyle != other.dialogBottomStyle) return false
        if (maskCloseDialog != other.maskCloseDialog) return false
        // The alert model is compared through whatever equals that type provides. The result for
        // that property depends on that type.
        if (privacyAlertUiModel != other.privacyAlertUiModel) return false

        // Reached only when all of the property checks above have matched.
        return true
    }

    // Folds each property's hash as 31 * result + hash, in the same order that equals checks them,
    // and a null contributes 0. Example: with frame null the result starts at 0. A false
    // isNavHidden then gives 31 * 0 + 1237 = 1237. A null navColor then gives 31 * 1237 + 0 =
    // 38347. Every property that equals compares is included here, so equal configs always hash
    // alike.
    override fun hashCode(): Int {
        var result = frame?.hashCode() ?: 0
        result = 31 * result + isNavHidden.hashCode()
        result = 31 * result + (navColor?.hashCode() ?: 0)
        result = 31 * result + (navTitle?.hashCode() ?: 0)
        result = 31 * result + (navTitleColor?.hashCode() ?: 0)
        result = 31 * result + (navTitleFontSize?.hashCode() ?: 0)
        result = 31 * result + navTitleFontWeight.hashCode()
        result = 31 * result + (navBackImage?.hashCode() ?: 0)
        result = 31 * result + (navBackImageFrame?.hashCode() ?: 0)
        result = 31 * result + (navTitleFrame?.hashCode() ?: 0)
        result = 31 * result + (backgroundColor?.hashCode() ?: 0)
        result = 31 * result + (backgroundImage?.hashCode() ?: 0)
        result = 31 * result + (backgroundImageContentMode?.hashCode() ?: 0)
        result = 31 * result + alertBlurViewColor.hashCode()
        // Non-null Double properties call hashCode directly on the primitive value. The result
        // matches the boxed hash, so it agrees with the compareTo checks in equals.
        result = 31 * result + alertBlurViewAlpha.hashCode()
        result = 31 * result + contentViewColor.hashCode()
        result = 31 * result + contentViewAlpha.hashCode()
        result = 31 * result + (alertCornerRadiusArray?.hashCode() ?: 0)
        result = 31 * result + (alertTitleBarColor?.hashCode() ?: 0)
        result = 31 * result + isAlertTitleHidden.hashCode()
        result = 31 * result + (alertTitle?.hashCode() ?: 0)
        result = 31 * result + (alertTitleColor?.hashCode() ?: 0)
        result = 31 * result + (alertTitleFontSize?.hashCode() ?: 0)
        result = 31 * result + alertTitleFontWeight.hashCode()
        result = 31 * result + (alertCloseImage?.hashCode() ?: 0)
        result = 31 * result + isAlertCloseItemHidden.hashCode()
        result = 31 * result + (alertTitleBarHeight?.hashCode() ?: 0)
        result = 31 * result + (alertTitleFrame?.hashCode() ?: 0)
        result = 31 * result + (alertCloseItemFrame?.hashCode() ?: 0)
        result = 31 * result + (logoImage?.hashCode() ?: 0)
        // A null isLogoHidden contributes 0, while false contributes 1237 and true contributes
        // 1231. The three states from equals stay apart in the hash as well.
        result = 31 * result + (isLogoHidden?.hashCode() ?: 0)
        result = 31 * result + (logoImageFrame?.hashCode() ?: 0)
        result = 31 * result + (slogan?.hashCode() ?: 0)
        result = 31 * result + (sloganColor?.hashCode() ?: 0)
        result = 31 * result + (sloganFontSize?.hashCode() ?: 0)
        result = 31 * result + sloganFontWeight.hashCode()
        result = 31 * result + isSloganHidden.hashCode()
        result = 31 * result + (sloganFrame?.hashCode() ?: 0)
        result = 31 * result + numberColor.hashCode()
        result = 31 * result + (numberFontSize?.hashCode() ?: 0)
        result = 31 * result + numberFontWeight.hashCode()
        result = 31 * result + (numberFrame?.hashCode() ?: 0)
        result = 31 * result + (loginBtnText?.hashCode() ?: 0)
        result = 31 * result + (loginBtnTextColor?.hashCode() ?: 0)
        result = 31 * result + (loginBtnTextFontSize?.hashCode() ?: 0)
        result = 31 * result + loginBtnTextFontWeight.hashCode()
        result = 31 * result + (loginBtnBgImgs?.hashCode() ?: 0)
        result = 31 * result + (loginBtnFrame?.hashCode() ?: 0)
        result = 31 * result + (checkBoxImgs?.hashCode() ?: 0)
        result = 31 * result + (checkBoxImageEdgeInsets?.hashCode() ?: 0)
        result = 31 * result + isCheckBoxChecked.hashCode()
        result = 31 * result + isCheckBoxHidden.hashCode()
        result = 31 * result + (checkBoxWH?.hashCode() ?: 0)
        result = 31 * result + checkBoxVerticalCenter.hashCode()
        result = 31 * result + (privacyOne?.hashCode() ?: 0)
        result = 31 * result + (privacyTwo?.hashCode() ?: 0)
        result = 31 * result + (privacyThree?.hashCode() ?: 0)
        result = 31 * result + (privacyConnectTexts?.hashCode() ?: 0)
        result = 31 * result + (privacyColor?.hashCode() ?: 0)
        result = 31 * result + (privacyOperatorColor?.hashCode() ?: 0)
        result = 31 * result + (privacyOneColor?.hashCode() ?: 0)
        result = 31 * result + (privacyTwoColor?.hashCode() ?: 0)
        result = 31 * result + (privacyThreeColor?.hashCode() ?: 0)
        result = 31 * result + (privacyPreText?.hashCode() ?: 0)
        result = 31 * result + (privacySufText?.hashCode() ?: 0)
        result = 31 * result + (privacyOperatorPreText?.hashCode() ?: 0)
        result = 31 * result + (privacyOperatorSufText?.hashCode() ?: 0)
        result = 31 * result + (privacyOperatorIndex?.hashCode() ?: 0)
        result = 31 * result + (privacyFontSize?.hashCode() ?: 0)
        result = 31 * result + privacyFontWeight.hashCode()
        result = 31 * result + (privacyLineSpaceDp?.hashCode() ?: 0)
        result = 31 * result + privacyOperatorUnderline.hashCode()
        result = 31 * result + expandAuthPageCheckedScope.hashCode()
        result = 31 * result + (privacyFrame?.hashCode() ?: 0)
        result = 31 * result + (changeBtnTitle?.hashCode() ?: 0)
        result = 31 * result + (changeBtnColor?.hashCode() ?: 0)
        result = 31 * result + (changeBtnFontSize?.hashCode() ?: 0)
        result = 31 * result + changeBtnFontWeight.hashCode()
        result = 31 * result + isChangeBtnHidden.hashCode()
        result = 31 * result + (changeBtnFrame?.hashCode() ?: 0)
        result = 31 * result + (privacyNavColor?.hashCode() ?: 0)
        result = 31 * result + (privacyNavTitleFontSize?.hashCode() ?: 0)
        result = 31 * result + privacyNavTitleFontWeight.hashCode()
        result = 31 * result + (privacyNavTitleColor?.hashCode() ?: 0)
        result = 31 * result + (privacyNavBackImage?.hashCode() ?: 0)
        result = 31 * result + (useDialog?.hashCode() ?: 0)
        result = 31 * result + (dialogBottomStyle?.hashCode() ?: 0)
        result = 31 * result + (maskCloseDialog?.hashCode() ?: 0)
        // Intermediate products overflow Int and wrap silently, which is harmless for a hash
        // value. Only the final wrapped number is returned.
        result = 31 * result + (privacyAlertUiModel?.hashCode() ?: 0)
        return result
    }

    // Builds a single line that lists every property in declaration order as name=value pairs.
    // Null values print as "null". Rects, lists, EdgeInsets and the alert model print through
    // their own toString, and every text and image value appears in full, so the output is long.
    override fun toString(): String {
        // The pieces are joined with + across many string literals, and the parenthesis opened
        // here is closed only after the final property.
        return "CfSsoUIConfig(frame=$frame, " +
                "isNavHidden=$isNavHidden, " +
                "navColor=$navColor, " +
                "navTitle=$navTitle, " +
                "navTitleColor=$navTitleColor, " +
                "navTitleFontSize=$navTitleFontSize, " +
                "navTitleFontWeight=$navTitleFontWeight, " +
                "navBackImage=$navBackImage, " +
                "navBackImageFrame=$navBackImageFrame, " +
                "navTitleFrame=$navTitleFrame, " +
                "backgroundColor=$backgroundColor, " +
                "backgroundImage=$backgroundImage, " +
                "backgroundImageContentMode=$backgroundImageContentMode, " +
                "alertBlurViewColor=$alertBlurViewColor, " +
                "alertBlurViewAlpha=$alertBlurViewAlpha, " +
                "contentViewColor=$contentViewColor, " +
                "contentViewAlpha=$contentViewAlpha, " +
                "alertCornerRadiusArray=$alertCornerRadiusArray, " +
                "alertTitleBarColor=$alertTitleBarColor, " +
                "isAlertTitleHidden=$isAlertTitleHidden, " +
                "alertTitle=$alertTitle, " +
                "alertTitleColor=$alertTitleColor, " +
                "alertTitleFontSize=$alertTitleFontSize, " +
                "alertTitleFontWeight=$alertTitleFontWeight, " +
                "alertCloseImage=$alertCloseImage, " +
                "isAlertCloseItemHidden=$isAlertCloseItemHidden, " +
                "alertTitleBarHeight=$alertTitleBarHeight, " +
                "alertTitleFrame=$alertTitleFrame, " +
                "alertCloseItemFrame=$alertCloseItemFrame, " +
                "logoImage=$logoImage, " +
                "isLogoHidden=$isLogoHidden, " +
                "logoImageFrame=$logoImageFrame, " +
                "slogan=$slogan, " +
                "sloganColor=$sloganColor, " +
                "sloganFontSize=$sloganFontSize, " +
                "sloganFontWeight=$sloganFontWeight, " +
                "isSloganHidden=$isSloganHidden, " +
                "sloganFrame=$sloganFrame, " +
                "numberColor=$numberColor, " +
                "numberFontSize=$numberFontSize, " +
                "numberFontWeight=$numberFontWeight, " +
                "numberFrame=$numberFrame, " +
                "loginBtnText=$loginBtnText, " +
                "loginBtnTextColor=$loginBtnTextColor, " +
                "loginBtnTextFontSize=$loginBtnTextFontSize, " +
                "loginBtnTextFontWeight=$loginBtnTextFontWeight, " +
                "loginBtnBgImgs=$loginBtnBgImgs, " +
                "loginBtnFrame=$loginBtnFrame, " +
                "checkBoxImgs=$checkBoxImgs, " +
                "checkBoxImageEdgeInsets=$checkBoxImageEdgeInsets, " +
                "isCheckBoxChecked=$isCheckBoxChecked, " +
                "isCheckBoxHidden=$isCheckBoxHidden, " +
                "checkBoxWH=$checkBoxWH, " +
                "checkBoxVerticalCenter=$checkBoxVerticalCenter, " +
                "privacyOne=$privacyOne, " +
                "privacyTwo=$privacyTwo, " +
                "privacyThree=$privacyThree, " +
                "privacyConnectTexts=$privacyConnectTexts, " +
                "privacyColor=$privacyColor, " +
                "privacyOperatorColor=$privacyOperatorColor, " +
                "privacyOneColor=$privacyOneColor, " +
                "privacyTwoColor=$privacyTwoColor, " +
                "privacyThreeColor=$privacyThreeColor, " +
                "privacyPreText=$privacyPreText, " +
                "privacySufText=$privacySufText, " +
                "privacyOperatorPreText=$privacyOperatorPreText, " +
                "privacyOperatorSufText=$privacyOperatorSufText, " +
                "privacyOperatorIndex=$privacyOperatorIndex, " +
                "privacyFontSize=$privacyFontSize, " +
                "privacyFontWeight=$privacyFontWeight, " +
                "privacyLineSpaceDp=$privacyLineSpaceDp, " +
                "privacyOperatorUnderline=$privacyOperatorUnderline, " +
                "expandAuthPageCheckedScope=$expandAuthPageCheckedScope, " +
                "privacyFrame=$privacyFrame, " +
                "changeBtnTitle=$changeBtnTitle, " +
                "changeBtnColor=$changeBtnColor, " +
                "changeBtnFontSize=$changeBtnFontSize, " +
                "changeBtnFontWeight=$changeBtnFontWeight, " +
                "isChangeBtnHidden=$isChangeBtnHidden, " +
                "changeBtnFrame=$changeBtnFrame, " +
                "privacyNavColor=$privacyNavColor, " +
                "privacyNavTitleFontSize=$privacyNavTitleFontSize, " +
                "privacyNavTitleFontWeight=$privacyNavTitleFontWeight, " +
                "privacyNavTitleColor=$privacyNavTitleColor, " +
                "privacyNavBackImage=$privacyNavBackImage, " +
                "useDialog=$useDialog, " +
                "dialogBottomStyle=$dialogBottomStyle, " +
                "maskCloseDialog=$maskCloseDialog, " +
                "privacyAlertUiModel=$privacyAlertUiModel)"
    }

    // An immutable set of four insets held as Doubles, in the order left, top, right, bottom.
    // Values are stored exactly as given: no range check is made, so negative or NaN sides are
    // kept. equals, hashCode and toString are written out by hand, following the same pattern as
    // the outer class.
    class EdgeInsets(val left: Double, val top: Double, val right: Double, val bottom: Double) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EdgeInsets) return false

            // compareTo treats NaN as equal to NaN and -0.0 as different from 0.0. The side checks
            // therefore agree with the Double hashes combined in hashCode.
            if (left.compareTo(other.left) != 0) return false
            if (top.compareTo(other.top) != 0) return false
            if (right.compareTo(other.right) != 0) return false
            if (bottom.compareTo(other.bottom) != 0) return false

            return true
        }

        /**
         * Same 31-based fold as the outer class, in left, top, right, bottom order. Example:
         * EdgeInsets(0.0, 0.0, 0.0, 0.0) hashes to 0, because 0.0.hashCode() is 0 at every step.
         */
        override fun hashCode(): Int {
            var result = left.hashCode()
            result = 31 * result + top.hashCode()
            result = 31 * result + right.hashCode()
            result = 31 * result + bottom.hashCode()
            return result
        }

        override fun toString(): String {
            // Prints the four sides in constructor order. The outer toString shows this text for
            // checkBoxImageEdgeInsets.
            return "EdgeInsets(left=$left, top=$top, right=$right, bottom=$bottom)"
        }
    }


    // A named companion, so callers can write CfSsoUIConfig.parse(map) or
    // CfSsoUIConfig.ConfigParser.parse(map). It has no fields, so separate calls share no state.
    companion object ConfigParser {
        /**
         * Turns a map with the keys left, top, right and bottom into an EdgeInsets. A null map
         * gives null; otherwise all four keys are required.
         */
        fun parseEdgeInsets(map: Map<String, Any>?): EdgeInsets? {
            if (map == null) return null

            // Each side must be a boxed Double. An integer such as 4 throws ClassCastException. A
            // missing key yields null, and casting null to a non-null Double also throws. No
            // partial EdgeInsets is built.
            val left = map["left"] as Double
            val top = map["top"] as Double
            val right = map["right"] as Double
            val bottom = map["bottom"] as Double

            // Arguments go in the constructor's order of left, top, right, bottom, which matches
            // the order of the keys read above.
            return EdgeInsets(left, top, right, bottom)
        }

        // x/y/width/height -> left/top/right/bottom
        fun parseRect(map: Map<String, Any>?): Rect? {
            // A null map gives a null Rect. Otherwise x, y, width and height must all be present
            // as Doubles, or a cast below throws.
            if (map == null) return null

            // Each input is truncated toward zero separately before the right and bottom edges are
            // added up. Example: x=10.7, y=20.2, width=100.9, height=50.5 gives left 10, top 20,
            // right 10+100=110 and bottom 20+50=70. Adding the raw values first would give a right
            // edge of 111.
            return Rect(
                (map["x"] as Double).toInt(),
                (map["y"] as Double).toInt(),
                (map["x"] as Double).toInt() + (map["width"] as Double).toInt(),
                (map["y"] as Double).toInt() + (map["height"] as Double).toInt()
            )
        }


        /**
         * Reads each supported key once, in a fixed order, and copies its value into a fresh
         * config. A key that is absent, or present with a null value, is skipped by ?.let and
         * keeps the constructor default, so a map cannot reset a property to null. A value of the
         * wrong type throws out of this method, and the caller never sees a half-filled result.
         */
        fun parse(map: Map<String, Any>): CfSsoUIConfig {
            // Starting from the no-argument constructor gives every property its declared default
            // before any key is applied.
            val config = CfSsoUIConfig()

            // The nested map is cast without checking its key type, so a frame map with non-String
            // keys only fails later, when parseRect reads a key that is missing. The same pattern
            // is used for every *Frame key below.
            map["frame"]?.let { config.frame = parseRect(it as Map<String, Any>) }
            map["isNavHidden"]?.let { config.isNavHidden = it as Boolean }
            // Colors are accepted as any Number and then narrowed with toInt. For a Long this
            // keeps the low 32 bits. Example: 4278190080 (0xFF000000) becomes -16777216, which
            // equals Color.BLACK, so ARGB values above Int.MAX_VALUE still arrive correctly.
            map["navColor"]?.let { config.navColor = (it as Number).toInt() }
            map["navTitle"]?.let { config.navTitle = it as String }
            map["navTitleColor"]?.let { config.navTitleColor = (it as Number).toInt() }
            // Font sizes, weights, alphas and heights must be boxed Doubles. An integral value
            // sent as an Integer, such as 16 instead of 16.0, throws ClassCastException here and
            // aborts the whole parse.
            map["navTitleFontSize"]?.let { config.navTitleFontSize = it as Double }
            map["navTitleFontWeight"]?.let { config.navTitleFontWeight = it as Double }
            map["navBackImage"]?.let { config.navBackImage = it as String }
            // The value for navBackImageFrame is read from the key navBackImageframe, with a
            // lowercase f. A map that uses any other spelling leaves this property null.
            map["navBackImageframe"]?.let { config.navBackImageFrame = parseRect(it as Map<String, Any>) }
            map["navTitleFrame"]?.let { config.navTitleFrame = parseRect(it as Map<String, Any>) }
            map["backgroundColor"]?.let { config.backgroundColor = (it as Number).toInt() }
            map["backgroundImage"]?.let { config.backgroundImage = it as String }
            // The content mode is stored as an Int. This method does not check its value against
            // any set of modes.
            map["backgroundImageContentMode"]?.let {
                config.backgroundImageContentMode = (it as Number).toInt()
            }
            map["alertBlurViewColor"]?.let { config.alertBlurViewColor = (it as Number).toInt() }
            map["alertBlurViewAlpha"]?.let { config.alertBlurViewAlpha = it as Double }
            map["contentViewColor"]?.let { config.contentViewColor = (it as Number).toInt() }
            map["contentViewAlpha"]?.let { config.contentViewAlpha = it as Double }
            // The list is stored as received and its elements are not checked. Any problem with
            // the element types only shows up in whatever code reads the list later.
            map["alertCornerRadiusArray"]?.let {
                config.alertCornerRadiusArray = it as List<*>
            }
            map["alertTitleBarColor"]?.let { config.alertTitleBarColor = (it as Number).toInt() }
            map["isAlertTitleHidden"]?.let { config.isAlertTitleHidden = it as Boolean }
            map["alertTitle"]?.let { config.alertTitle = it as String }
            map["alertTitleColor"]?.let { config.alertTitleColor = (it as Number).toInt() }
            map["alertTitleFontSize"]?.let { config.alertTitleFontSize = it as Double }
            map["alertTitleFontWeight"]?.let { config.alertTitleFontWeight = it as Double }
            map["alertCloseImage"]?.let { config.alertCloseImage = it as String }
            map["isAlertCloseItemHidden"]?.let { config.isAlertCloseItemHidden = it as Boolean }
            map["alertTitleBarHeight"]?.let { config.alertTitleBarHeight = it as Double }
            map["alertTitleFrame"]?.let { config.alertTitleFrame = parseRect(it as Map<String, Any>) }
            map["alertCloseItemFrame"]?.let { config.alertCloseItemFrame = parseRect(it as Map<String, Any>) }
            map["logoImage"]?.let { config.logoImage = it as String }
            // This is the only visibility flag declared as nullable, so when the key is absent it
            // stays null rather than becoming false.
            map["isLogoHidden"]?.let { config.isLogoHidden = it as Boolean }
            map["logoImageFrame"]?.let { config.logoImageFrame = parseRect(it as Map<String, Any>) }
            map["slogan"]?.let { config.slogan = it as String }
            map["sloganColor"]?.let { config.sloganColor = (it as Number).toInt() }
            map["sloganFontSize"]?.let { config.sloganFontSize = it as Double }
            map["sloganFontWeight"]?.let { config.sloganFontWeight = it as Double }
            // isSloganHidden is read from the key isSloganHiden, so a map must use that exact
            // spelling for the flag to take effect.
            map["isSloganHiden"]?.let { config.isSloganHidden = it as Boolean }
            map["sloganFrame"]?.let { config.sloganFrame = parseRect(it as Map<String, Any>) }
            map["numberColor"]?.let { config.numberColor = (it as Number).toInt() }
            map["numberFontSize"]?.let { config.numberFontSize = it as Double }
            map["numberFontWeight"]?.let { config.numberFontWeight = it as Double }
            map["numberFrame"]?.let { config.numberFrame = parseRect(it as Map<String, Any>) }
            map["loginBtnText"]?.let { config.loginBtnText = it as String }
            map["loginBtnTextColor"]?.let { config.loginBtnTextColor = (it as Number).toInt() }
            map["loginBtnTextFontSize"]?.let { config.loginBtnTextFontSize = it as Double }
            map["loginBtnTextFontWeight"]?.let { config.loginBtnTextFontWeight = it as Double }
            // The button background image list is kept as received, in the same untyped way as the
            // other list keys.
            map["loginBtnBgImgs"]?.let {
                config.loginBtnBgImgs = it as List<*>
            }
            map["loginBtnFrame"]?.let { config.loginBtnFrame = parseRect(it as Map<String, Any>) }
            map["checkBoxImgs"]?.let {
                config.checkBoxImgs = it as List<*>
            }
            // The insets map must carry all four sides as Doubles. A partial map throws inside
            // parseEdgeInsets rather than leaving the property null.
            map["checkBoxImageEdgeInsets"]?.let {
                config.checkBoxImageEdgeInsets = parseEdgeInsets(it as Map<String, Any>)
            }
            map["isCheckBoxChecked"]?.let { config.isCheckBoxChecked = it as Boolean }
            map["isCheckBoxHidden"]?.let { config.isCheckBoxHidden = it as Boolean }
            // checkBoxWH is a single Double used for both width and height, and it stays null when
            // the key is absent.
            map["checkBoxWH"]?.let { config.checkBoxWH = it as Double }
            map["checkBoxVerticalCenter"]?.let { config.checkBoxVerticalCenter = it as Boolean }
            // privacyOne, privacyTwo and privacyThree are each stored as untyped lists. Their
            // contents are not checked here.
            map["privacyOne"]?.let {
                config.privacyOne = it as List<*>
            }
            map["privacyTwo"]?.let {
                config.privacyTwo = it as List<*>
            }
            map["privacyThree"]?.let {
                config.privacyThree = it as List<*>
            }
            // privacyConnectTexts is read from the key privacyConectTexts. A map that uses the
            // property name as its key leaves this property null.
            map["privacyConectTexts"]?.let {
                config.privacyConnectTexts = it as List<*>
            }
            map["privacyColor"]?.let { config.privacyColor = (it as Number).toInt() }
            map["privacyOperatorColor"]?.let { config.privacyOperatorColor = (it as Number).toInt() }
            map["privacyOneColor"]?.let { config.privacyOneColor = (it as Number).toInt() }
            map["privacyTwoColor"]?.let { config.privacyTwoColor = (it as Number).toInt() }
            map["privacyThreeColor"]?.let { config.privacyThreeColor = (it as Number).toInt() }
            map["privacyPreText"]?.let { config.privacyPreText = it as String }
            map["privacySufText"]?.let { config.privacySufText = it as String }
            map["privacyOperatorPreText"]?.let { config.privacyOperatorPreText = it as String }
            map["privacyOperatorSufText"]?.let { config.privacyOperatorSufText = it as String }
            // The operator index goes through Number.toInt, so a Double such as 1.9 truncates to 1
            // and a Long keeps only its low 32 bits. No bounds check is made against the term
            // lists.
            map["privacyOperatorIndex"]?.let { config.privacyOperatorIndex = (it as Number).toInt() }
            map["privacyFontSize"]?.let { config.privacyFontSize = it as Double }
            map["privacyFontWeight"]?.let { config.privacyFontWeight = it as Double }
            // The line spacing must be a boxed Double, like the font sizes above. An integral
            // value sent as an Integer throws.
            map["privacyLineSpaceDp"]?.let { config.privacyLineSpaceDp = it as Double }
            map["privacyOperatorUnderline"]?.let { config.privacyOperatorUnderline = it as Boolean }
            map["expandAuthPageCheckedScope"]?.let { config.expandAuthPageCheckedScope = it as Boolean }
            // The privacy text frame goes through parseRect, like the other frame keys, so its
            // width and height are truncated before they are added.
            map["privacyFrame"]?.let { config.privacyFrame = parseRect(it as Map<String, Any>) }
            map["changeBtnTitle"]?.let { config.changeBtnTitle = it as String }
            map["changeBtnColor"]?.let { config.changeBtnColor = (it as Number).toInt() }
            map["changeBtnFontSize"]?.let { config.changeBtnFontSize = it as Double }
            map["changeBtnFontWeight"]?.let { config.changeBtnFontWeight = it as Double }
            // isChangeBtnHidden is read from the key isChangeBtnHiden, with a single d.
            map["isChangeBtnHiden"]?.let { config.isChangeBtnHidden = it as Boolean }
            map["changeBtnFrame"]?.let { config.changeBtnFrame = parseRect(it as Map<String, Any>) }
            // The five privacyNav keys use the same conversions as the main navigation bar: colors
            // through Number.toInt, sizes and weights as Doubles, and the back image as a String.
            map["privacyNavColor"]?.let { config.privacyNavColor = (it as Number).toInt() }
            map["privacyNavTitleFontSize"]?.let { config.privacyNavTitleFontSize = it as Double }
            map["privacyNavTitleFontWeight"]?.let { config.privacyNavTitleFontWeight = it as Double }
            map["privacyNavTitleColor"]?.let { config.privacyNavTitleColor = (it as Number).toInt() }
            map["privacyNavBackImage"]?.let { config.privacyNavBackImage = it as String }
            map["useDialog"]?.let { config.useDialog = it as Boolean }
            // dialogBottomStyle is filled from the shorter key dialogBottom, not from a key with
            // the property's own name.
            map["dialogBottom"]?.let { config.dialogBottomStyle = it as Boolean }
            // maskCloseDialog is filled from the key maskClose, and like useDialog it stays null
            // when the key is absent.
            map["maskClose"]?.let { config.maskCloseDialog = it as Boolean }
            // The nested map is cast to allow null values and handed to PrivacyAlertUiModel.fromMap.
            // Any exception from that call propagates out of this parse.
            map["privacyAlertUi"]?.let { config.privacyAlertUiModel = PrivacyAlertUiModel.fromMap((it as Map<String, Any?>))  }
            // Returned only after every key above has been processed without a cast failure.
            // Properties not named in the map keep their defaults.
            return config
        }
    }
}
