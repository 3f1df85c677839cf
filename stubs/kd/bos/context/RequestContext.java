// Stand-in for the kd.bos platform: the request context; the signed-in user is the kd.user.id setting.
package kd.bos.context;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return System.getProperty("kd.user.id");
    }
}
