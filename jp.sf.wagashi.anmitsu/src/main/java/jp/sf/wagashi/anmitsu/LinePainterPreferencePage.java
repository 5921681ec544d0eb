/*
 * Builds the preference page for the line painter and keeps its edits in an overlay store until
 * the user confirms. init must run before createContents, because every control reads its starting
 * value from the overlay store. Each control carries its preference key as widget data and writes
 * changes back to the overlay on selection. The master check box enables or disables all other
 * controls. performOk copies the overlay into the plugin store, and performDefaults reloads the
 * defaults and pushes them back into the widgets.
 */
package jp.sf.wagashi.anmitsu;

import java.util.ArrayList;

import org.eclipse.jdt.internal.ui.preferences.OverlayPreferenceStore;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Customizes the options of Line Painter.
 */
public class LinePainterPreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage {

    /**
     * Every check box in creation order, with the master first; performDefaults relies on index 0
     * being the master and on each entry's data being its key.
     */
    private ArrayList<Control> fControlList = new ArrayList<Control>();

    /**
     * Color selectors whose buttons carry their color key, refreshed by performDefaults.
     */
    private ArrayList<ColorSelector> fSelectorList = new ArrayList<ColorSelector>();

    private String[] fAppearanceColorListModel = {
        EditorToolsConstants.TAB_COLOR, EditorToolsConstants.HALF_SPACE_COLOR,
        EditorToolsConstants.FULL_SPACE_COLOR,
        EditorToolsConstants.LINE_FEED_COLOR, EditorToolsConstants.EOF_COLOR,};

    /**
     * Working copy of the plugin store over the keys listed in createOverlayStore; null until init
     * runs.
     */
    private OverlayPreferenceStore fOverlayStore;

    public LinePainterPreferencePage() {
    }

    /**
     * load copies the current plugin values into the overlay, so the controls built later start
     * from them.
     */
    public void init(IWorkbench workbench) {
        fOverlayStore = createOverlayStore();
        fOverlayStore.load();
    }

    /**
     * Each key the page edits is listed with its type; colors use STRING because
     * PreferenceConverter saves an RGB as a comma-separated string.
     */
    private OverlayPreferenceStore createOverlayStore() {

        ArrayList<OverlayPreferenceStore.OverlayKey> overlayKeys = new ArrayList<OverlayPreferenceStore.OverlayKey>();

        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.BOOLEAN, EditorToolsConstants.ENABLE_LINE_PAINTER));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.BOOLEAN, EditorToolsConstants.TAB));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.BOOLEAN, EditorToolsConstants.HALF_SPACE));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.BOOLEAN, EditorToolsConstants.FULL_SPACE));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.BOOLEAN, EditorToolsConstants.LINE_FEED));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.BOOLEAN, EditorToolsConstants.EOF));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.BOOLEAN,
            EditorToolsConstants.CUT_SELECTION_TEXT));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.STRING, EditorToolsConstants.TAB_COLOR));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.STRING,
            EditorToolsConstants.HALF_SPACE_COLOR));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.STRING,
            EditorToolsConstants.FULL_SPACE_COLOR));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.STRING,
            EditorToolsConstants.LINE_FEED_COLOR));
        overlayKeys.add(new OverlayPreferenceStore.OverlayKey(
            OverlayPreferenceStore.STRING, EditorToolsConstants.EOF_COLOR));

        // Converted to an array because the overlay store's constructor takes one.
        OverlayPreferenceStore.OverlayKey[] keys = new OverlayPreferenceStore.OverlayKey[overlayKeys
            .size()];
        overlayKeys.toArray(keys);
        return new OverlayPreferenceStore(EditorToolsPlugin.getDefault()
            .getPreferenceStore(), keys);
    }

    /**
     * Creates a check box bound to a boolean key: it starts from the overlay value, writes each
     * toggle straight back to the overlay, and is recorded in fControlList for performDefaults.
     */
    private Button addCheckBox(Composite parent, String label, String key) {
        final Button b = new Button(parent, SWT.CHECK);
        b.setText(label);
        // The key travels with the widget so performDefaults can look it up again.
        b.setData(key);
        b.setSelection(fOverlayStore.getBoolean(key));
        b.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fOverlayStore.setValue(key, b.getSelection());
            }

        });
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING
            | GridData.VERTICAL_ALIGN_BEGINNING);
        // Spans two columns of its parent's grid.
        gd.horizontalSpan = 2;
        b.setLayoutData(gd);
        fControlList.add(b);
        return b;
    }

    /**
     * Creates a color picker bound to a color key and returns its button, so the master check box
     * can enable or disable it just like the check boxes.
     */
    private Button addColorButton(Composite parent, String key) {

        final ColorSelector selector = new ColorSelector(parent);
        final Button b = selector.getButton();
        b.setData(key);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalAlignment = SWT.BEGINNING;
        b.setLayoutData(gd);
        b.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // Copies the selector's current color into the overlay store whenever its button
                // is pressed.
                PreferenceConverter.setValue(fOverlayStore, key, selector
                    .getColorValue());
            }

            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });

        // The starting color comes from the overlay, so init must already have run.
        selector.setColorValue(PreferenceConverter.getColor(fOverlayStore, key));
        fSelectorList.add(selector);
        return b;
    }

    /**
     * In the three-column color group this label takes two columns, leaving the third for its
     * color button, which gives one row per mark.
     */
    private void addLabel(Composite parent, String label) {
        Label l = new Label(parent, SWT.LEFT);
        l.setText(label);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gd.horizontalSpan = 2;
        l.setLayoutData(gd);
    }

    /**
     * Lays out the master check box on top, then an indented options group of check boxes and an
     * indented colors group of label-and-button rows; every control except the master goes into
     * slaveList.
     */
    protected Control createContents(Composite parent) {
        ArrayList<Control> slaveList = new ArrayList<Control>();
        Composite appearanceComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER
            | GridData.VERTICAL_ALIGN_FILL);
        appearanceComposite.setLayoutData(gd);
        appearanceComposite.setLayout(layout);
        // Created first, so it becomes element 0 of fControlList.
        final Button master = addCheckBox(appearanceComposite,
            EditorToolsMessages.LinePainterPreferencePage_enableLinePainter,
            EditorToolsConstants.ENABLE_LINE_PAINTER);
        Group group = new Group(appearanceComposite, SWT.NONE);
        group
            .setText(EditorToolsMessages.LinePainterPreferencePage_group_options);
        layout = new GridLayout();
        layout.numColumns = 1;
        gd = new GridData(GridData.VERTICAL_ALIGN_FILL);
        gd.horizontalIndent = 15;
        group.setLayoutData(gd);
        group.setLayout(layout);
        slaveList.add(addCheckBox(group,
            EditorToolsMessages.LinePainterPreferencePage_showTab,
            EditorToolsConstants.TAB));
        slaveList.add(addCheckBox(group,
            EditorToolsMessages.LinePainterPreferencePage_showHalfSpace,
            EditorToolsConstants.HALF_SPACE));
        slaveList.add(addCheckBox(group,
            EditorToolsMessages.LinePainterPreferencePage_showFullSpace,
            EditorToolsConstants.FULL_SPACE));
        slaveList.add(addCheckBox(group,
            EditorToolsMessages.LinePainterPreferencePage_showLineFeed,
            EditorToolsConstants.LINE_FEED));
        slaveList.add(addCheckBox(group,
            EditorToolsMessages.LinePainterPreferencePage_showEOF,
            EditorToolsConstants.EOF));
        slaveList.add(addCheckBox(group,
            EditorToolsMessages.LinePainterPreferencePage_cutAtLineFeed,
            EditorToolsConstants.CUT_SELECTION_TEXT));
        group = new Group(appearanceComposite, SWT.NONE);
        group
            .setText(EditorToolsMessages.LinePainterPreferencePage_group_colors);
        layout = new GridLayout();
        layout.numColumns = 3;
        gd = new GridData(GridData.VERTICAL_ALIGN_FILL);
        gd.horizontalIndent = 15;
        group.setLayoutData(gd);
        group.setLayout(layout);
        addLabel(group,
            EditorToolsMessages.LinePainterPreferencePage_tabColor);
        slaveList.add(addColorButton(group, EditorToolsConstants.TAB_COLOR));
        addLabel(group,
            EditorToolsMessages.LinePainterPreferencePage_halfSpaceColor);
        slaveList.add(addColorButton(group,
            EditorToolsConstants.HALF_SPACE_COLOR));
        addLabel(group,
            EditorToolsMessages.LinePainterPreferencePage_fullSpaceColor);
        slaveList.add(addColorButton(group,
            EditorToolsConstants.FULL_SPACE_COLOR));
        addLabel(group,
            EditorToolsMessages.LinePainterPreferencePage_lineFeedColor);
        slaveList.add(addColorButton(group,
            EditorToolsConstants.LINE_FEED_COLOR));
        addLabel(group,
            EditorToolsMessages.LinePainterPreferencePage_EOFColor);
        slaveList.add(addColorButton(group, EditorToolsConstants.EOF_COLOR));
        // Wired last, after every dependent control exists, so the initial enabled state covers
        // all of them.
        createDependency(master, slaveList);
        return appearanceComposite;
    }

    /**
     * The master ends up with two listeners, the store writer from addCheckBox and this one; the
     * state is also applied immediately, so a page opened with the painter off shows the other
     * controls disabled.
     */
    private void createDependency(final Button master,
        final ArrayList<Control> slaveList) {
        master.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                setDependencyEnabled(master, slaveList);
            }

            public void widgetDefaultSelected(SelectionEvent e) {

            }

        });
        setDependencyEnabled(master, slaveList);
    }

    /**
     * Enables each dependent control when the master is checked and disables it otherwise; their
     * values stay as they are, and only editing is blocked.
     */
    private void setDependencyEnabled(Button master, ArrayList<Control> slaveList) {
        boolean b = master.getSelection();
        for (Control c : slaveList) {
            c.setEnabled(b);
        }
    }

    /**
     * Writes the overlay's values to the plugin store; always returns true, so the page never
     * prevents closing.
     */
    public boolean performOk() {
        fOverlayStore.propagate();
        return true;
    }

    /**
     * Resets only the overlay and the widgets; the plugin store changes only if performOk follows.
     */
    protected void performDefaults() {
        super.performDefaults();

        fOverlayStore.loadDefaults();

        // SWT's setSelection sends no selection event, so the check boxes' own listeners do not
        // run during this loop.
        for (Control c : fControlList) {
            if (c instanceof Button)
                ((Button) c).setSelection(fOverlayStore.getBoolean(c.getData()
                    .toString()));
        }
        // the master is the first check box: let the others follow its restored state
        fControlList.get(0).notifyListeners(SWT.Selection, new Event());

        // Each selector finds its key through its button's data and takes the default color from
        // the overlay.
        for (ColorSelector c : fSelectorList) {
            c.setColorValue(PreferenceConverter.getColor(fOverlayStore, c
                .getButton().getData().toString()));
        }
    }
}
