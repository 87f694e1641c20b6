/*
 * Builds a preference page that edits the annotation repository's database connection settings:
 * server type, host, port, instance, user, database and schema. The settings are kept in a
 * persistent store under the networking annotations node. Each field editor is bound to its own
 * key in that store. The storage group field appears only if the stored server type is DB2 for
 * z/OS at the moment the editors are built.
 */
package com.ez.ann.preferences.pages;

import com.ez.ann.analysis.internal.Messages;
import com.ez.common.ui.preferences.pages.EZFieldEditorPreferencePage;
import com.ez.eclient.preferences.ui.PersistentPreferencesStoreAdapter;
import com.ez.ezsource.connection.ServerType;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;

/**
 * Preference page for the connection settings of the annotation repository database.
 */
public class GlobalAnnotationRepoPrefPage extends EZFieldEditorPreferencePage
{
  public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5737-B16\n"+ //$NON-NLS-1$
     "\u00A9 Copyright IBM Corp. 2003, 2021.\n"+ //$NON-NLS-1$
     "US Government Users Restricted Rights - Use, duplication or disclosure\n"+ //$NON-NLS-1$
     "restricted by GSA ADP Schedule Contract with IBM Corp."; //$NON-NLS-1$

  private RadioGroupFieldEditor dbServerFieldEditor;
  private StringFieldEditor hostFieldEditor;
  private StringFieldEditor usrFieldEditor;
  private IntegerFieldEditor serverPortEditor;
  private StringFieldEditor instanceFieldEditor;
  // z-specific config
  private StringFieldEditor storageGrFieldEditor;
  private StringFieldEditor dbNameField;
  private StringFieldEditor dbSchemaFieldEditor;

  public GlobalAnnotationRepoPrefPage()
  {
    // GRID lays the field editors out in a grid, so each label and its input share one row.
    super(GRID);
    setDescription(Messages.getString(GlobalAnnotationRepoPrefPage.class, "page.description")); //$NON-NLS-1$
    // the settings are kept in a persistent store
    globalStore = new PersistentPreferencesStoreAdapter("general.networking.annotations", "server"); //$NON-NLS-1$ //$NON-NLS-2$
    // The store must be set here, in the constructor. createMainFieldEditors reads the stored
    // server type from it before the user has changed anything.
    setPreferenceStore(globalStore);
  }

  /**
   * Creates the field editors.
   */
  @Override
  protected void createMainFieldEditors(Composite parent)
  {

    // Each row is a radio label and the value stored under the key. The stored value is the
    // ServerType name, which the storage group check below compares against.
    String[][] lblAndVal = {
       { Messages.getString(GlobalAnnotationRepoPrefPage.class, "sqlServer.label"), ServerType.SqlServer.getName() }, //$NON-NLS-1$
       { Messages.getString(GlobalAnnotationRepoPrefPage.class, "db2.label"), ServerType.Db2.getName() }, //$NON-NLS-1$
       { Messages.getString(GlobalAnnotationRepoPrefPage.class, "db2zos.label"), ServerType.Db2Z.getName() } }; //$NON-NLS-1$
    // With three columns the three server choices sit side by side on one row. The final true
    // wraps them in a labelled group.
    dbServerFieldEditor = new RadioGroupFieldEditor("annotations.servertype", //$NON-NLS-1$
       Messages.getString(GlobalAnnotationRepoPrefPage.class, "dbServer.group.label"), //$NON-NLS-1$
       3, lblAndVal, parent, true);
    addField(dbServerFieldEditor);
    boolean storagevisible = false;
    // This is the value last saved, not the radio button the user picks now. If nothing is saved
    // yet, or another server is saved, the equality check fails and the storage group field is
    // left out.
    String serverType = getPreferenceStore().getString("annotations.servertype");
    if (ServerType.Db2Z.getName().equals(serverType))
    {
      storagevisible = true;
    }
    hostFieldEditor = new StringFieldEditor("annotations.host", Messages.getString(GlobalAnnotationRepoPrefPage.class, "host.label"), //$NON-NLS-1$ //$NON-NLS-2$
       parent);
    addField(hostFieldEditor);
    // The integer editor rejects text that does not parse as a whole number, so the port key only
    // ever holds a numeric value from this page.
    serverPortEditor = new IntegerFieldEditor("annotations.port",
       Messages.getString(GlobalAnnotationRepoPrefPage.class, "port.label"), //$NON-NLS-1$
       parent);
    addField(serverPortEditor);
    instanceFieldEditor = new StringFieldEditor("annotations.instance",
       Messages.getString(GlobalAnnotationRepoPrefPage.class, "instance.label"), parent); //$NON-NLS-1$
    addField(instanceFieldEditor);
    // Only DB2 for z/OS needs a storage group. For the other servers the field is never created,
    // so storageGrFieldEditor stays null.
    if (storagevisible)
    {
      storageGrFieldEditor = new StringFieldEditor("annotations.storagegroup", //$NON-NLS-1$
         Messages.getString(GlobalAnnotationRepoPrefPage.class, "storagegroup.label"), parent); //$NON-NLS-1$
      addField(storageGrFieldEditor);
    }
    usrFieldEditor = new StringFieldEditor("annotations.username",
       Messages.getString(GlobalAnnotationRepoPrefPage.class, "user.label"), parent); //$NON-NLS-1$
    addField(usrFieldEditor);
    dbNameField = new StringFieldEditor("annotations.database",
       Messages.getString(GlobalAnnotationRepoPrefPage.class, "ddName.label"), parent); //$NON-NLS-1$
    addField(dbNameField);
    dbSchemaFieldEditor = new StringFieldEditor("annotations.schema",
       Messages.getString(GlobalAnnotationRepoPrefPage.class, "ddschema.label"), parent); //$NON-NLS-1$
    addField(dbSchemaFieldEditor);
  }

  /**
   * no global pref node
   */
  @Override
  protected String getGlobalPageID()
  {
    return null;
  }

  /**
   * not used
   */
  @Override
  public void init(IWorkbench workbench)
  {
  }
}
