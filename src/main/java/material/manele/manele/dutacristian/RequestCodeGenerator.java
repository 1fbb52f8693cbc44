package material.manele.manele.dutacristian;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent of this process a request code of its own.
 */
public final class RequestCodeGenerator {
  private static final AtomicInteger lastCode = new AtomicInteger();

  private RequestCodeGenerator() {
  }

  public static int next() {
    return lastCode.incrementAndGet();
  }
}
