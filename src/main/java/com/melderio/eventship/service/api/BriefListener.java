/*
 * Callback that receives a loaded UsersBrief together with the uid it belongs to.
 */
package com.melderio.eventship.service.api;

import com.melderio.eventship.javabean.UsersBrief;

public interface BriefListener
{
	void onBriefLoaded(UsersBrief user, Long uid);
}
