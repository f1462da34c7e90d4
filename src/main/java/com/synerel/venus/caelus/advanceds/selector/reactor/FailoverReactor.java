/*
 * Handles a route notification by passing info as the only address to RouteMeta.change_weight with
 * weight 0; registering events does nothing.
 */
package com.synerel.venus.caelus.advanceds.selector.reactor;

import com.synerel.venus.caelus.advanceds.route.RouteMeta;
import com.synerel.venus.caelus.advanceds.selector.EventReactor;

public class FailoverReactor implements EventReactor
{
	public FailoverReactor(){
		
	}
	
	@Override
	public void RegistEvent(Object event)
	{
	}

	@Override
		public void notify(RouteMeta rm, String info)
		{
			String[] ipports = { info };
			int[] weights = { 0 };
			rm.change_weight(ipports, weights);
		}
}
