package filters;

import com.drarotro.common.utils.log.OBLogger;
import com.drarotro.common.utils.log.OBMarkerContext;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.pekko.stream.Materializer;

import play.mvc.Filter;
import play.mvc.Http;
import play.mvc.Result;

public class LoggingTimeRequestFilter extends Filter {

    private final OBContextManager contextManager;

    @Inject
    public LoggingTimeRequestFilter(Materializer mat,OBContextManager pOBContextManager) {
        super(mat);
        this.contextManager = pOBContextManager;
    }


    @Override
    public CompletionStage<Result> apply(Function<Http.RequestHeader, CompletionStage<Result>> nextFilter,
                                         Http.RequestHeader requestHeader) {
        // Start time is taken before the downstream chain runs, so the measured duration covers
        // every later filter and the action itself.
        long startTime = System.currentTimeMillis();
        return nextFilter.apply(requestHeader).thenApply(result -> {
            long endTime = System.currentTimeMillis();
            long requestTime = endTime - startTime;

            new OBLogger(LoggingTimeRequestFilter.class, extractContext(requestHeader),OBMarkerContext.HTTP_Request)
                    .debug("{}ms {} {} took and returned {}",
                            requestTime, requestHeader.method(), requestHeader.uri(), result.status());

            // The elapsed milliseconds are echoed as a Request-Time response header, e.g. a 120 ms
            // call returns "120".
            return result.withHeader("Request-Time", ""+requestTime);
        });
    }

    /**
     * Any failure while resolving the host context yields null, so logging never breaks the
     * response; a missing host header resolves from an empty string.
     */
    private HostContext extractContext(Http.RequestHeader requestHeader) {
        try {
            String fullDomain = requestHeader.header("host").orElse("");
            String extractedDomain = contextManager.extractDomain(fullDomain);
            return contextManager.getHostContext(extractedDomain);
        }catch (Exception err){
            return null;
        }
    }
}
