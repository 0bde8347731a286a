/*
 * Abstract ContentProvider base whose only state is a ThreadLocal Boolean flag.
 */
package net.mivorio.dev459376.app948098;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();

}
