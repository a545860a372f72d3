package miuix.appcompat.app.floatingactivity;

/**
 * 圆角页面和普通activity的回调
 */
public interface OnFloatingActivityCallback {
    /**
     * 来自于界面的最上方，例如滑动返回和手势返回
     */
    int TYPE_FROM_TOP = 1;

    /**
     * 来自于界面的背后：页面层叠了很多个，中间某个页面的返回
     */
    int TYPE_FROM_BACKGROUND = 2;

    /**
     * 圆角页面
     *
     * @param type 关闭时的来源
     */
    boolean onFinish(int type);
}
