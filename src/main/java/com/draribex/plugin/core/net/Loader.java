/*
 * Base type for segment loaders: a subclass's load blocks and returns the request's result, while
 * abort and the shared aborted and startDate fields are managed by the subclass.
 */
package com.draribex.plugin.core.net;

import com.draribex.plugin.core.models.InputRequest;
import com.draribex.plugin.core.models.DraribexRequest;
import com.draribex.plugin.core.models.DraribexRequestResult;

import java.io.IOException;
import java.util.Date;

public abstract class Loader {

  public boolean aborted = false ;
  public Date startDate ;

  public abstract void abort();
  public abstract DraribexRequestResult load(DraribexRequest request, InputRequest inputRequest) throws IOException, InvalidHTTPResponseException;

  public Date getStartDate(){ return startDate ; }

  public boolean isNotAborted()
  {
    return !aborted ;
  }

}
