/*
 * Finds a named resource under a web-root folder by checking that folder first and then, depth
 * first, each of its subfolders on disk. Each locator pairs a Tapestry resource location with the
 * matching disk directory. The disk side only serves to list subfolders, while existence is tested
 * through the resource's URL. Hits are cached per name, and each locator lists its subfolders only
 * once, on first need.
 */
package com.valvalio.biz.view.specification;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tapestry.IResourceLocation;

public class SpecificationResolverFileLocator
{
    private IResourceLocation _location;

    private File realRoot;

    /**
     * A map between file name and IResourceLocation objects.
     * 
     */

    private Map _locations = new HashMap();

    /**
     * A list of child FileLocators.
     * 
     */

    private List _children = new ArrayList();

    private boolean _childrenLoaded = false;

    public SpecificationResolverFileLocator(IResourceLocation location, String _realRootFolder)
    {
        this.realRoot = new File(_realRootFolder);
        _location = location;
    }

    public IResourceLocation resolveLocation(String expectedName)
    {
        IResourceLocation location = _resolveThisFolderLocation(expectedName);

        if (location == null)
        {
            location = _resolveChildFolderLocation(expectedName);
        }

        return location;
    }

    private IResourceLocation _resolveThisFolderLocation(String expectedName)
    {
        // Only hits are cached; a miss is checked again on every call.
        IResourceLocation location = (IResourceLocation) _locations.get(expectedName);

        if (location == null)
        {
            // The path is this locator's own path plus the name, e.g. a child at /admin/ resolving
            // UserList.page checks /admin/UserList.page.
            location = _location.getRelativeLocation(_location.getPath() + expectedName);

            // A null resource URL means nothing exists there, so the name is reported missing for
            // this folder.
            if (location.getResourceURL() == null)
            {
                return null;
            }

            _locations.put(expectedName, location);
        }

        return location;
    }

    private IResourceLocation _resolveChildFolderLocation(String expectedName)
    {
        List children = _getChildFolderLocators();

        Iterator iterator = children.iterator();
        while (iterator.hasNext())
        {
            SpecificationResolverFileLocator child = (SpecificationResolverFileLocator) iterator.next();

            // Each child searches its own folder and then its own children, so the first match in
            // listing order wins; listFiles gives no guaranteed order, so same-named files in two
            // sibling folders may resolve either way.
            IResourceLocation location = child.resolveLocation(expectedName);

            if (location != null)
            {
                return location;
            }
        }

        return null;
    }

    private List _getChildFolderLocators()
    {
        if (!_childrenLoaded)
        {
            _loadChildFolderLocators();
            _childrenLoaded = true;
        }

        return _children;
    }

    private void _loadChildFolderLocators()
    {

        File file = realRoot;
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];
                // Folders named classes and lib are skipped at every depth, since each child
                // applies this check to its own directory.
                if (f.isDirectory() && !f.getName().equals("classes") && !f.getName().equals("lib"))
                {
                    // The child's resource location and disk path both append the folder name,
                    // keeping the two in step.
                    SpecificationResolverFileLocator child = new SpecificationResolverFileLocator(_location.getRelativeLocation(f.getName() + "/"), file.getAbsolutePath() + "/"
                            + f.getName());
                    _children.add(child);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return "RecursiveFileLocator { " + _location + " }";
    }
}
