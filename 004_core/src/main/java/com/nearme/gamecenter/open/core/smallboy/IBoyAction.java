package com.nearme.gamecenter.open.core.smallboy;

/**
 * 小乖操作的事件标志位
 * 
 *
 */
public interface IBoyAction {
    /**
     * 小乖移动时触发事件。
     */
    void onMove();
    
    /**
     * 小乖停止拖动时触发事件   
     */
    void onMoveEnd();
    
    /**
     * 小乖被点击时触发事件
     * @param boy 小乖相关信息
     */
    void onClick(IBoy boy);
    
    /**
     * 小乖被关闭时触发事件
     * @param boy 小乖相关信息
     */
    void onClose(IBoy boy);
}
