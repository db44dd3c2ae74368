// Stand-in for the host platform's request context (not the platform's code): tenant, user and trace id of the current thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String userId;
    private final String traceId;

    public RequestContext(String tenantId, String userId) {
        this(tenantId, userId, UUID.randomUUID().toString());
    }

    private RequestContext(String tenantId, String userId, String traceId) {
        this.tenantId = tenantId;
        this.userId = userId;
        this.traceId = traceId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Sets a copy of ctx as the current thread's context and returns it. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext(ctx.tenantId, ctx.userId, ctx.traceId);
        CURRENT.set(copy);
        return copy;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
