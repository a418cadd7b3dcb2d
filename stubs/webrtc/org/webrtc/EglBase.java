// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

/** The stand-in holds no GL state: the context is an identity token shared by renderers. */
public interface EglBase {
  interface Context {}

  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();
  void release();
}
