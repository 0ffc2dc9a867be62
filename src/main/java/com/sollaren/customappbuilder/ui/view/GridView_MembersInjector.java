/*
 * Fills the dataAccess field of a GridView from the stored a_2 value, calling its get() once for
 * each instance passed to injectMembers.
 */
package com.sollaren.customappbuilder.ui.view;

import c1.b;

import com.sollaren.customappbuilder.data.IDataAccess;

import y1.a_2;

 public final class GridView_MembersInjector implements b<GridView> {
  private final a_2<IDataAccess> dataAccessProvider;

  public GridView_MembersInjector(a_2<IDataAccess> dataAccessProvider) {
    this.dataAccessProvider = dataAccessProvider;
  }

  
  public static b<GridView> create(a_2<IDataAccess> dataAccessProvider) {
    return new GridView_MembersInjector(dataAccessProvider);
  }

  @Override
  public void injectMembers(GridView instance) {
    injectDataAccess(instance, dataAccessProvider.get());
  }

  
  /**
   * Writes the field directly, so dataAccess must stay visible to this package and must not be
   * final.
   */
  public static void injectDataAccess(GridView instance, IDataAccess dataAccess) {
    instance.dataAccess = dataAccess;
  }
}
