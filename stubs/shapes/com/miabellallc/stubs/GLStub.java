/*
 * Stand-in for the device's OpenGL ES 1.x (GL10), which Robolectric does not have. It is no
 * renderer: every call is recorded and answered plainly, glGenTextures hands out distinct ids,
 * and glReadPixels fills the buffer with the last glClearColor.
 */
package shapes.com.miabellallc.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class GLStub implements InvocationHandler {
  /** Each call as its name and its number arguments, for example "glBindTexture 3553 2". */
  public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
  public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
      new Class<?>[] { GL10.class }, this);
  private int nextTexture = 1;
  private final float[] clearColor = new float[4];

  @Override
  public synchronized Object invoke(Object proxy, Method method, Object[] args) {
    String name = method.getName();
    if (method.getDeclaringClass() == Object.class)
      return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? hashCode() : "GLStub";

    StringBuilder call = new StringBuilder(name);
    for (Object arg : args == null ? new Object[0] : args)
      if (arg instanceof Number)
        call.append(' ').append(arg);
    calls.add(call.toString());

    if (name.equals("glGenTextures")) {
      int[] ids = (int[]) args[1];
      for (int i = 0; i < (Integer) args[0]; i++)
        ids[(Integer) args[2] + i] = nextTexture++;
    } else if (name.equals("glClearColor")) {
      for (int i = 0; i < 4; i++)
        clearColor[i] = (Float) args[i];
    } else if (name.equals("glReadPixels")) {
      ByteBuffer pixels = (ByteBuffer) args[6];
      // glReadPixels here ignores x, y, width, height, format and type, and fills every whole
      // four-byte pixel left in the buffer with the last clear color, unlike OpenGL ES, which
      // reads the rendered framebuffer region.
      while (pixels.remaining() >= 4)
        for (float channel : clearColor)
          pixels.put((byte) Math.round(channel * 255F));
      pixels.rewind();
    }

    Class<?> type = method.getReturnType();
    return type == int.class ? 0 : type == boolean.class ? false : type == String.class ? "" : null;
  }

  /** How many calls of that name there were. */
  public int count(String name) {
    synchronized (calls) {
      int n = 0;
      for (String call : calls)
        if (call.equals(name) || call.startsWith(name + " "))
          n++;
      return n;
    }
  }

  /** The calls made since the given position in calls. */
  public List<String> since(int position) {
    synchronized (calls) {
      return new ArrayList<String>(calls.subList(position, calls.size()));
    }
  }
}
