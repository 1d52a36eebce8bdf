/*
 * Callback handed a pipeline service, through which it issues its commands.
 */
package com.drarenor.app.redis;

import com.drarenor.app.redis.service.DWPipielineService;

public interface PipelineTask {

    void execute(DWPipielineService opt);


}
