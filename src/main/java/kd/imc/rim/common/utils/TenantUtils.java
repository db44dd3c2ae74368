/*
 * Gives the tenant id of the current request context, which setMainFieldValue stores as tenant_no.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;

public class TenantUtils {

    /** The tenant of the current request context. */
    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }
}
