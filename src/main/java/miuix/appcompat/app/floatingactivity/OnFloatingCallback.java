/*
 * Adds a page count, hiding of the page behind, and drag start and end events to the finish
 * callback.
 */
package miuix.appcompat.app.floatingactivity;

public interface OnFloatingCallback extends OnFloatingActivityCallback {

    int getPageCount();

    void onHideBehindPage();


    /**
     * 开始拖拽
     */
    void onDragStart();

    void onDragEnd();
}
