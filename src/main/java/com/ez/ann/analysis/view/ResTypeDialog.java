package com.ez.ann.analysis.view;

import com.ez.ann.analysis.internal.Messages;
import com.ez.internal.utils.Triplet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Specifies the resource types that are to be included in the result. The types are shown as check boxes, grouped by
 * kind.
 */
public class ResTypeDialog extends Dialog
{
  /**
   * Only holds the notice text; nothing in this class reads it.
   */
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n" + //$NON-NLS-1$
     "5737-B16\n\u00a9 Copyright IBM Corp. 2003, 2018." + //$NON-NLS-1$
     "\nUS Government Users Restricted Rights - Use, duplication or disclosure" + //$NON-NLS-1$
     "\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n"; //$NON-NLS-1$

  /** the complete types */
  Map<Triplet<String, String, Integer>, List<Triplet<Integer, String, String>>> types;

  /**
   * Orders the selected types by their name (the second element of the triplet).
   */
  private class ResTypeComparator implements Comparator<Triplet<Integer, String, String>>
  {
    @Override
    public int compare(Triplet<Integer, String, String> o1, Triplet<Integer, String, String> o2)
    {
      // The selection is a TreeSet using this comparator, so two types with the same name count as
      // one. A second type with an equal name is not added, and unchecking either box removes the
      // shared entry.
      return o1.getSecond().compareTo(o2.getSecond());
    }
  }

  /**
   * Holds every check box across all groups, in creation order. The select-all and select-none
   * buttons walk this list.
   */
  private ArrayList<Button> typeButtons = new ArrayList<Button>();
  /** the selection */
  private Set<Triplet<Integer, String, String>> selection = new TreeSet<Triplet<Integer, String, String>>(
     new ResTypeComparator());

  /** the selection initialized in the constructor, to set the init state of the buttons */
  private Collection<Triplet<Integer, String, String>> initSelection;

  /**
   * Creates the dialog.
   * 
   * @param parentShell
   * @param resTypes
   *          all resource types to be shown
   * @param initialSelection
   *          the types to be shown as selected, may be null
   */
  public ResTypeDialog(Shell parentShell,
     Map<Triplet<String, String, Integer>, List<Triplet<Integer, String, String>>> resTypes,
     Collection<Triplet<Integer, String, String>> initialSelection)
  {
    super(parentShell);
    this.types = resTypes;
    this.initSelection = initialSelection;
  }

  @Override
  protected void configureShell(Shell newShell)
  {
    super.configureShell(newShell);
    newShell.setText(Messages.getString(ResTypeDialog.class, "shell.name.text")); //$NON-NLS-1$
  }

  /**
   * Creates a group for each kind and adds to the group all type for a specific kind.
   */
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite container = (Composite) super.createDialogArea(parent);

    GridLayout gl = new GridLayout();
    gl.numColumns = 1;
    gl.marginTop = 5;
    gl.marginBottom = 5;
    gl.marginLeft = 5;
    gl.marginRight = 5;
    container.setLayout(gl);

    // Groups are laid out in ascending order of the key's third element. A null third element
    // would throw during the sort.
    List<Triplet<String, String, Integer>> tmp = new ArrayList<Triplet<String, String, Integer>>(types.keySet());
    Collections.sort(tmp, new Comparator<Triplet<String, String, Integer>>()
    {
      @Override
      public int compare(Triplet<String, String, Integer> o1, Triplet<String, String, Integer> o2)
      {
        return o1.getThird().compareTo(o2.getThird());
      }
    });
    for (Triplet<String, String, Integer> key : tmp)
    {
      final Group keyGroup = new Group(container, SWT.NONE);
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      gd.horizontalSpan = 1;
      keyGroup.setLayoutData(gd);
      gl = new GridLayout();
      // Adds one column per ten types, so 9 types give 1 column, 10 give 2 and 25 give 3.
      gl.numColumns = types.get(key).size() / 10 + 1;
      keyGroup.setLayout(gl);
      keyGroup.setText(key.getSecond());
      // This sorts the list stored in the caller's map in place, so the caller sees it in name
      // order afterwards.
      Collections.sort(types.get(key), new Comparator<Triplet<Integer, String, String>>()
      {
        @Override
        public int compare(Triplet<Integer, String, String> o1, Triplet<Integer, String, String> o2)
        {
          return o1.getSecond().compareTo(o2.getSecond());
        }
      });
      // add a button for each type
      for (Triplet<Integer, String, String> type : types.get(key))
      {
        final Button keyButton = new Button(keyGroup, SWT.CHECK);
        keyButton.setText(type.getSecond());
        keyButton.setData(type);
        // With a null initial selection every box starts unchecked and the selection starts empty.
        if (initSelection != null)
        {
          // if an initial selection was passed as param, mark the button accordingly and add the
          // selected type to the existing selection
          boolean selected = initSelection.contains(type);
          keyButton.setSelection(selected);
          if (selected)
            selection.add((Triplet<Integer, String, String>) keyButton.getData());
        }
        // cache the button for the select-all / select-none options
        typeButtons.add(keyButton);
        keyButton.addSelectionListener(new SelectionListener()
        {
          @Override
          public void widgetSelected(SelectionEvent e)
          {
            // The button data is the same triplet as the loop's type, so adding and removing keeps
            // the set in step with the box.
            Triplet<Integer, String, String> btnData = (Triplet<Integer, String, String>) keyButton.getData();
            if (keyButton.getSelection())
            {
              selection.add(btnData);
            }
            else
            {
              selection.remove(btnData);
            }
          }

          @Override
          public void widgetDefaultSelected(SelectionEvent e)
          {
          }
        });
        gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
        keyButton.setLayoutData(gd);
      }
    }
    return container;
  }

  @Override
  protected void okPressed()
  {
    super.okPressed();
  }

  /**
   * Adds <i>Select all</i>, <i>Select none</i>, <i>Cancel</i> and <i>OK</i> buttons
   * 
   * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
   */
  @Override
  protected void createButtonsForButtonBar(Composite parent)
  {
    // override the layout, to make the buttons appear in the same line
    parent.setLayoutData(new GridData(SWT.FILL, SWT.RIGHT, true, false));

    // Ids 3 and 4 are neither OK_ID nor CANCEL_ID, so the default button handling ignores them and
    // only these listeners act.
    Button selectAll = createButton(parent, 4, Messages.getString(ResTypeDialog.class, "selectAll.text"), false); //$NON-NLS-1$
    selectAll.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        for (Button button : typeButtons)
        {
          button.setSelection(true);
          // Adding an already present type has no effect, so select-all can be pressed repeatedly.
          selection.add((Triplet<Integer, String, String>) button.getData());
        }
      }
    });
    Button selectNone = createButton(parent, 3, Messages.getString(ResTypeDialog.class, "selectNone.text"), false); //$NON-NLS-1$
    selectNone.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        for (Button button : typeButtons)
        {
          button.setSelection(false);
        }
        selection.clear();
      }
    });

    // create a dummy placeholder between the left 'select*' buttons and the right aligned buttons
    Label spacer = new Label(parent, SWT.NONE);
    spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    // make these buttons to appear on the right side (the cancel btn and ok btn)
    Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
       Messages.getString(ResTypeDialog.class, "cancel.text"), false); //$NON-NLS-1$
    cancelButton.addSelectionListener(new SelectionListener()
    {
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }

      public void widgetSelected(SelectionEvent e)
      {
        // The selection is cleared before the dialog closes, so a caller reading the result after
        // Cancel gets an empty list.
        selection.clear();
        ResTypeDialog.this.cancelPressed();
      }
    });
    Button okButton = createButton(parent, IDialogConstants.OK_ID, Messages.getString(ResTypeDialog.class, "ok.text"), true); //$NON-NLS-1$
    okButton.addSelectionListener(new SelectionListener()
    {
      public void widgetDefaultSelected(SelectionEvent e)
      {
      }

      public void widgetSelected(SelectionEvent e)
      {
        ResTypeDialog.this.okPressed();
      }
    });

    // add a column for the spacer and let the columns have different widths
    GridLayout layout = (GridLayout) parent.getLayout();
    // createButton adds one column per button, but the spacer label is not a button. Without this
    // extra column the row would wrap.
    layout.numColumns++;
    layout.makeColumnsEqualWidth = false;
  }

  /**
   * Provides the selected types.
   * 
   * @return a list containing the selected types
   */
  protected List<Triplet<Integer, String, String>> getResourceType()
  {
    // Returns a copy in name order, so later changes to the caller's list do not touch the dialog
    // state.
    return new ArrayList<Triplet<Integer, String, String>>(selection);
  }

  @Override
  protected boolean isResizable()
  {
    return true;
  }
}
