/*
 * A BullHandler and IRouter that exposes a TreeNode and registers nested groups or per-path
 * handlers.
 */
package cn.com.dravavia.utils.router.dao;

import cn.com.dravavia.utils.router.bean.TreeNode;

public interface RouterGroup extends BullHandler, IRouter {

    public TreeNode getRouterNode();

    public void registerGroup(RouterGroup groupTarget);

    public void registerRouter(String path, BullHandler handler);

}
