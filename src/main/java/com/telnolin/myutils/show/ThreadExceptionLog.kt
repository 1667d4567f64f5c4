/*
 * Installs a crash-logging handler on whichever thread calls it. The handler logs the message and
 * stack trace, then passes the crash on to the handler it replaced.
 */
package com.telnolin.myutils.show

/**
 * 闪退后，从thread打印日志
 */
object ThreadExceptionLog {
  /**
   * 当前线程捕获未处理的异常
   */
  fun printUncaughtExceptionLog() {
    // The previous handler is captured before being replaced so the crash still reaches it.
    // Calling this twice on one thread chains two wrappers, so each crash is logged twice.
    val uncaughtExceptionHandler = Thread.currentThread().uncaughtExceptionHandler;
    Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
      e.message?.let { eLog(it, "闪退了-消息") }
      eLog(e.stackTraceToString(), "闪退了-堆栈")
      //将异常交给原有的处理器
      uncaughtExceptionHandler?.uncaughtException(t, e);
    }
  }
}
