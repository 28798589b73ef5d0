/*
 * Generic data-access base for a row type P: subclasses provide the batch create, update, remove
 * and list operations, and the single-item and lookup methods here reduce to them. Single-item
 * writes wrap the argument in a one-element list; lookups pass a SQL suffix and bind arguments to
 * list and keep the first row, or null.
 */
package com.lorsalix.backuphelper.Cleaner.Tools.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Dao<P> {
  abstract protected void createTableIfNotExist(SQLiteDatabase database);
  abstract public int create(Collection<P> collection);
  abstract public int update(Collection<P> collection);
  abstract public int remove(Collection<P> collection);
  abstract public List<P> list(String suffix, String[] bindArgs);

  protected void upgrade(SQLiteDatabase database){}

  /**
   * Succeeds only when the batch reports exactly one row, so an implementation that skips an
   * already stored row, as JSAppDao does, yields false.
   */
  public boolean create(final P info) {
    List<P> list = new ArrayList<>(1);
    list.add(info);
    int count = create(list);
    return count == 1;
  }
  public boolean update(final P info) {
    List<P> list = new ArrayList<>(1);
    list.add(info);
    int count = update(list);
    return count == 1;
  }

  public boolean remove(final P info) {
    List<P> list = new ArrayList<>(1);
    list.add(info);
    int count = remove(list);
    return count == 1;
  }

  public int remove(String suffix, String[] bindArgs) {
    throw new UnsupportedOperationException();
  }
  public P findById(long id) {
    StringBuilder suffix = new StringBuilder(32);
    suffix.append(" WHERE id=?");
    String[] bindArgs = new String[]{
        Long.toString(id)
    };
    return findBy(suffix.toString(), bindArgs);
  }

  public P findBy(String suffix, String[] bindArgs) {
    List<P> list = list(suffix, bindArgs);
    int count = list.size();
    return 0 == count ? null : list.get(0);
  }

  public List<P> listAll() {
    return list(null, null);
  }
}
