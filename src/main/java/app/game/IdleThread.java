/*
 * A thread whose run returns at once, so starting it does nothing.
 */
package app.game;

/**
 * 空线程，run 不执行任何操作
 */
public final class IdleThread extends Thread {
    @Override
    public final void run() {
    }
}
