package kd.epm.epbs.business.log.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Plain stand-in for another product's trace service: the trace text of a calculation goes to the log. */
public class OlapTraceServiceHelper {

    private static final Log log = LogFactory.getLog(OlapTraceServiceHelper.class);

    public static void setTraceOpInfo(String traceOpInfo) {
        log.info("olap trace: " + traceOpInfo);
    }
}
