/*
 * Thread that stops each worker of a ScanService: every path scanner, cloudScanner, dnsChecker and
 * scanJob when one exists. For each it calls stop and then interrupts the worker's thread, so a
 * worker blocked in a wait also wakes.
 */
package app.control;

public final class ShutdownThread extends Thread {

  private ScanService service;

  public ShutdownThread(ScanService service) {
    this.service = service;
  }

  @Override
  public final void run() {
    for (ScanWorker worker : service.scanners) {
      worker.stop();
      worker.thread.interrupt();
    }
    ScanWorker worker = service.cloudScanner;
    worker.stop();
    worker.thread.interrupt();
    worker = service.dnsChecker;
    worker.stop();
    worker.thread.interrupt();
    // scanJob is created lazily, so it can still be null here.
    worker = service.scanJob;
    if (worker != null) {
      worker.stop();
      worker.thread.interrupt();
    }
  }
}
