/*
 * Exposes the same four ways to build an ApiService and adds no behaviour of its own. Each
 * constructor passes its arguments unchanged to the matching superclass constructor, so all
 * request handling comes from ApiService.
 */
package app.zalravan.sdk.actions;

import app.zalravan.sdk.api.ApiService;
import app.zalravan.sdk.api.services.ProcessorApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.jobs.JobsService;
import app.zalravan.sdk.products.services.ProductsService;

/**
 * Legacy actions service built on {@link ApiService}.
 *
 * @deprecated legacy actions service
 */
@Deprecated
public class ActionsService extends ApiService {

    public ActionsService(RequestContext auth) {
        super(auth);
    }

    public ActionsService(EnvType env, RequestContext auth) {
        super(env, auth);
    }

    public ActionsService(EnvType env, RequestContext auth, JobsService jobsService) {
        super(env, auth, jobsService);
    }

    /**
     * Takes ready-made collaborators instead of an environment, so the caller decides which
     * products, processor and jobs services the base class uses.
     */
    public ActionsService(
            RequestContext auth,
            ProductsService productsService,
            ProcessorApiService processorApiService,
            JobsService jobsService
    ) {
        super(auth, productsService, processorApiService, jobsService);
    }
}
