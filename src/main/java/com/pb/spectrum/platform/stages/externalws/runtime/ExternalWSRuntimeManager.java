/*
 * Declares the runtime manager as the external web service runtime provider contract, adding
 * nothing of its own.
 */
package com.pb.spectrum.platform.stages.externalws.runtime;

import com.pb.spectrum.platform.stages.externalws.api.runtime.ExternalWSRuntimeProvider;

public interface ExternalWSRuntimeManager extends ExternalWSRuntimeProvider {

}
