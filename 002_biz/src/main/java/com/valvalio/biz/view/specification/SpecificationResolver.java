/*
 * Resolves Tapestry page and component specifications by searching the web application's root
 * folder and its subfolders on disk. The first lookup of either kind lazily builds one
 * SpecificationResolverFileLocator over the web root and takes the engine's specification source;
 * later lookups reuse both. A page name has its dots turned into slashes and ".page" appended, and
 * a component type gets ".jwc" appended. A found location is handed to the specification source,
 * and null is returned when nothing matches.
 */
package com.valvalio.biz.view.specification;

import org.apache.tapestry.INamespace;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.IResourceLocation;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.engine.ISpecificationSource;
import org.apache.tapestry.resolver.ISpecificationResolverDelegate;
import org.apache.tapestry.spec.IComponentSpecification;

public class SpecificationResolver implements ISpecificationResolverDelegate
{

    private ISpecificationSource _specificationSource;

    private SpecificationResolverFileLocator _locator;

    private boolean _initialized;

    private String _folder;

    private String _name;

    private String _realRootFolder;

    public SpecificationResolver()
    {
    }

    /**
     * Sets the folder setting.
     * 
     * @param value
     *            the folder
     */

    public void setFolder(String value)
    {
        _folder = value;
    }

    public String getFolder()
    {
        return _folder;
    }

    /**
     * The locator root is the web root, as resource and as disk folder, whichever page is seen first.
     */
    private void _init(IRequestCycle cycle)
    {
        IResourceLocation rootLocation = Tapestry.getApplicationRootLocation(cycle).getRelativeLocation("/");

        _realRootFolder = cycle.getRequestContext().getServlet().getServletContext().getRealPath("/");
        _locator = new SpecificationResolverFileLocator(rootLocation, _realRootFolder);

        _specificationSource = cycle.getEngine().getSpecificationSource();

        _initialized = true;
    }

    public IComponentSpecification findPageSpecification(IRequestCycle cycle, INamespace namespace, String name)
    {
        _name = name;
        if (!_initialized)
        {
            _init(cycle);
        }

        // For example, name "admin.UserList" is looked up as "admin/UserList.page" in the root
        // folder and then in each subfolder.
        IResourceLocation location = _locator.resolveLocation(name.replaceAll("\\.", "/") + ".page");

        if (location != null)
        {
            return _specificationSource.getPageSpecification(location);
        }

        return null;
    }

    public IComponentSpecification findComponentSpecification(IRequestCycle cycle, INamespace namespace, String type)
    {
        if (!_initialized)
        {
            _init(cycle);
        }

        // Unlike page names, dots in the type are kept, so "Foo" is looked up as Foo.jwc in the
        // root and then in each subfolder.
        IResourceLocation location = _locator.resolveLocation(type + ".jwc");

        if (location != null)
        {
            return _specificationSource.getComponentSpecification(location);
        }

        return null;
    }

    public String getPagePath(String name)
    {
        // Returns the folder part of a dotted page name as a slash path ending in a slash:
        // "admin.user.List" gives "/admin/user/", and a name without dots gives "/".
        String path = "/";
        int last = name.lastIndexOf('.');
        if (last != -1)
        {
            path = "/" + name.substring(0, last + 1).replaceAll("\\.", "/");
        }
        return path;
    }
}
