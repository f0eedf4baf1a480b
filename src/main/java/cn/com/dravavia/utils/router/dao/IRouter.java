/*
 * Contract for anything that exposes a path string through getPath.
 */
package cn.com.dravavia.utils.router.dao;

public interface IRouter {
    public String getPath();
}
