/*
 * Callbacks the floating views raise for close, click, move and move end.
 */
package com.nearme.gamecenter.open.core.smallboy;

public interface IBoyAction {

    public void onClose();

    public void onClick();

    public void onMove();

    public void onMoveEnd();

}
