package cn.m4399.operate.provider;

import cn.m4399.operate.support.AlResult;

/**
 * The codes the SDK's listeners report to the game.
 */
public interface OperateCode {
    /** The job succeeded. */
    int SUCCESS = AlResult.SUCCESS;
    /** The player cancelled. */
    int CANCELLED = AlResult.CANCELLED;
    /** The server answered with a failure. */
    int FAILED = AlResult.FAILED;
    /** The job broke off with an error. */
    int ABORTED = AlResult.ABORTED;
    /** The SDK is not initialized. */
    int NOT_INITED = AlResult.NOT_INITED;
}
