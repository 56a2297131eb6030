/*
 * Fills the router's root table with this module's route groups; here the single key "app" points
 * at ARouter$$Group$$app, so every path in group app resolves through that class.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

/**
 * Root index of module "app", as the ARouter compiler writes it: maps each route group name to
 * its group class, which is loaded on first use of a path in that group.
 */
public class ARouter$$Root$$app implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("app", ARouter$$Group$$app.class);
  }
}
