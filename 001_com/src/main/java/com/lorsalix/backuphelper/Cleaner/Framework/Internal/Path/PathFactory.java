/*
 * Creates the path types used by the two scanners: depth paths from an id and raw path, and
 * hierarchy paths that also take a short level.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathDepthScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathHierarchyScanner;

public interface PathFactory {

    PathDepthScanner.DepthPath newDepthPath(int id, String rawPath);

    PathHierarchyScanner.HierarchyPath newHierarchyPath(int id, String rawPath, short level);
}
