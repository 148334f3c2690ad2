package com.bellazo.android.snapbucket.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.supplier.CustomSetSupplier;
import com.bellazo.android.snapbucket.supplier.EffectCategory;
import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.EffectRecord;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;
import com.bellazo.android.snapbucket.supplier.SetRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Category buttons plus a Reset button over an effect gallery. Keeps one chosen effect per
 * category and maps the current combination to a registered set or to a new unsaved one.
 */
public class EffectSelector extends LinearLayout implements ToggleIconButton.OnCheckedChangeListener ,
        EffectGallery.EffectGalleryListener ,
        View.OnClickListener {
    private static final Logger logger = LoggerFactory.getLogger(EffectSelector.class);

    /**
     * Button ids are handed out upward from here in category order, and Reset takes the next one;
     * with, say, 5 categories they are 19543 to 19547 and Reset is 19548.
     */
    private static final int buttonIdStart = 19543;

    private static final int CATEGORY_COUNT = EffectCategory.values().length;

    private Map<EffectCategory, Integer> buttonMap = new HashMap<EffectCategory, Integer>(CATEGORY_COUNT);

    /**
     * Holds at most one record per category. The SETS entry holds the selected set; the other
     * entries hold its components or the user's own picks.
     */
    private Map<EffectCategory, EffectRecord> selectionMap = new HashMap<EffectCategory, EffectRecord>(CATEGORY_COUNT);

    private static final MasterEffectSupplier effectSupplier = MasterEffectSupplier.INSTANCE;

    private int resetBtnId;

    private EffectAdapter effectAdapter;

    private ViewGroup categoryContainer;

    private EffectGallery effectGallery;

    private EffectCategory selectedCategory;

    private SetId currentSet;

    private EffectSelectorListener listener;

    public EffectSelector(Context context) {
        super(context);
        this.init(context);
    }

    public EffectSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Order matters: the layout is inflated before findViewById, and the buttons and buttonMap
     * exist before reset(), which checks buttons and fills the gallery. No listener is set yet, so
     * the initial reset notifies nobody.
     */
    protected void init(Context context) {
        this.setOrientation(VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.effect_selector, this);

        // create a new 'unsaved' set
        currentSet = CustomSetSupplier.INSTANCE.createUnsavedSetId();

        effectAdapter = new EffectAdapter(context);
        effectGallery = (EffectGallery) this.findViewById(R.id.effect_gallery);
        effectGallery.setAdapter(effectAdapter);
        effectGallery.setEffectGalleryListener(this);

        categoryContainer = (ViewGroup) this.findViewById(R.id.effect_categories);

        LinearLayout.LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);
        layoutParams.gravity = Gravity.BOTTOM;

        int buttonId = buttonIdStart;
        for (EffectCategory category : EffectCategory.values()) {
            this.addButton(category.getPluralName(), category, buttonId, category.getIconId(), layoutParams);

            // put id in map
            buttonMap.put(category, buttonId++);
        }
        // Reset's id follows the last category id, so it never equals a category button's id.
        this.resetBtnId = buttonId;

        // Reset has a null tag; onCheckedChanged filters it out by id.
        RadioIconButton resetBtn = this.addButton("Reset", null, resetBtnId, R.drawable.btn_reset, layoutParams);
        resetBtn.setOnClickListener(this); // use a normal click to do reset
        // With toggling off, RadioIconButton.toggle() does nothing, so Reset never turns checked.
        resetBtn.setToggleEnabled(false);

        reset();
    }

    public void onCheckedChanged(ToggleIconButton button, boolean isChecked) {
        // Unchecking also fires this; only a button becoming checked changes category.
        if (button.getId() != resetBtnId && isChecked == true) {
            this.selectCategory((EffectCategory) button.getTag());
        }
    }

    public void onClick(View view) {
        this.reset();
    }

    public void setEffectSelectorListener(EffectSelectorListener listener) {
        this.listener = listener;
    }

    /**
     * The registry is swapped only when the category differs, but buttons and gallery are
     * refreshed every time, so repeating a category re-syncs them.
     */
    public void selectCategory(EffectCategory category) {
        if (category != selectedCategory) {
            selectedCategory = category;

            effectAdapter.setEffectRegistry(effectSupplier.
                    getSupply().getReadOnlyCopy(category));
        }

        this.updateButtonStates();

        this.updateGallerySelection();
    }

    /**
     * If NON_SET cannot be found, the selections stay as they were and only the gallery is reset.
     */
    public void reset() {
        effectGallery.reset();

        // select non set
        this.selectSet(MasterEffectSupplier.NON_SET);
    }

    public void refresh() {
        refresh(EffectCategory.SETS, null);
    }

    /**
     * The parameter shadows the field, so the field is set through this. A null selectedSet
     * only swaps the adapter registry and updates the category and its buttons.
     */
    public void refresh(EffectCategory selectedCategory, SetId selectedSet) {
        this.selectedCategory = selectedCategory;

        // replace the adapter registry
        effectAdapter.setEffectRegistry(effectSupplier.getSupply().getReadOnlyCopy(selectedCategory));

        this.updateButtonStates();

        // select set
        this.selectSet(selectedSet);
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's layout space while it is hidden.
     */
    public void blockInteraction(boolean block) {
        this.findViewById(R.id.rl_pb_refreshing).setVisibility((block) ? VISIBLE : INVISIBLE);
    }

    public EffectRecord getItem(int position) {
        return (EffectRecord) effectAdapter.getItem(position);
    }

    public int getSelectedItemPosition() {
        return effectGallery.getSelectedItemPosition();
    }

    /**
     * Returns null for a category with no button, including null.
     */
    public RadioIconButton getButton(EffectCategory category) {
        RadioIconButton btn = null;

        Integer id = buttonMap.get(category);

        if (id != null) {
            btn = (RadioIconButton) this.findViewById(id.intValue());
        }

        return btn;
    }

    /**
     * Selects a set directly when in the sets category, otherwise records the selected effect and selects
     * the matching registered set or a new unsaved one.
     * @param tag AdapterTag containing a selected EffectRecord
     */
    public void onSecondarySelection(EffectAdapter.EffectAdapterTag tag) {
        SetRecord setRecord;
        EffectRecord setComponentRecord = null;

        // In the SETS category the tagged record is cast to SetRecord; any other record type
        // throws ClassCastException here.
        if (selectedCategory == EffectCategory.SETS) {
            // user selected a set
            setRecord = (SetRecord) tag.effectRecord;
        } else {

            // user selected an effect component

            // retain the selection
            selectionMap.put(tag.effectRecord.getId().getEffectCategory(),
                    tag.effectRecord);

            // identify potential set needing selection
            SetId setId = identifySet();

            // lookup the set
            setRecord = effectSupplier.findSet(setId);

            // select unsaved (custom) set if identified does not exist
            if (setRecord == null) {
                setRecord = CustomSetSupplier.INSTANCE.createUnsavedSetRecord(setId);
            }

            // select the applicable component
            setComponentRecord = tag.effectRecord;
        }

        // this will automatically deal with state management of the found/created set
        this.selectSet(setRecord, setComponentRecord);
    }

    public void onMovement() {
        // do nothing
    }


    /**
     * Every button reports checked changes to this selector; the tag carries its EffectCategory,
     * or null for Reset.
     */
    private RadioIconButton addButton(String name,
                                      Object tag,
                                      int id,
                                      int resId,
                                      LinearLayout.LayoutParams layoutParams) {

        RadioIconButton button = new RadioIconButton(this.getContext());

        button.setId(id);
        button.setIcon(this.getContext().getResources().getDrawable(resId));
        button.setTag(tag);
        button.setText(name);
        button.setOnCheckedChangeListener(this);

        this.categoryContainer.addView(button, layoutParams);

        return button;
    }

    /**
     * A null id or an id with no registered set leaves all state untouched and sends no
     * notification.
     */
    private void selectSet(SetId setId) {
        if (setId != null) {
            SetRecord setRecord = effectSupplier.findSet(setId);

            if (setRecord != null) {
                this.selectSet(setRecord, null);
            }
        }
    }

    /**
     * Selects the provided set. This method allows callers, assuming they have a well formed SetRecord, to skip the lookup.
     * @param setRecord The set to select
     * @param setComponentRecord The set component to use for selection of category and effectGallery
     */
    private void selectSet(SetRecord setRecord, EffectRecord setComponentRecord) {
        // Kept so the check below can tell whether the set really changed.
        SetId oldCurrentSet = currentSet;

        SetId setEffectId = (SetId) setRecord.getId();

        logger.debug("Set selected: " + setEffectId);

        // reset selections
        selectionMap.clear();

        // update pertinent state
        selectionMap.put(EffectCategory.SETS, setRecord);

        // Components whose effect cannot be found are skipped, leaving their category with no
        // entry in selectionMap.
        Collection<EffectId> setComponents = setEffectId.getSetComponents();
        for (EffectId setComponentId : setComponents) {
            EffectRecord tmpSetCompRecord = effectSupplier.findEffect(setComponentId);

            if (tmpSetCompRecord != null) {
                logger.debug("Selecting set component: " + setComponentId);
                selectionMap.put(setComponentId.getEffectCategory(), tmpSetCompRecord);
            } else {
                logger.debug("Failed to locate effect from set: set=" + setEffectId.getName() + ", effect=" +
                        setComponentId.toString());
            }
        }

        // Must be updated before the category choice below, which falls back to this set's
        // category.
        currentSet = setRecord.getSetId();

        // use to override current category
        EffectCategory tmpCategory = (setComponentRecord != null) ? setComponentRecord.getId().getEffectCategory() :
                currentSet.getEffectCategory();

        // select category, that handles updating button and gallery states
        this.selectCategory(tmpCategory);
        // only notify listener if the set actually changed
        if (oldCurrentSet != null && ! oldCurrentSet.equals(currentSet)) {
            // Fires only when a previous set existed and differs by equals(); reselecting the same
            // set is silent.
            notifySetChanged(setRecord, setComponentRecord);
        }

    }

    private void select(EffectRecord effectRecord) {
        // select category (which will update gallery)
        this.selectCategory(effectRecord.getId().getEffectCategory());

        effectGallery.setSelection(effectRecord);
    }

    /**
     * Builds a fresh unsaved set id from the current non-set selections. If a registered set has
     * exactly the same components, its id is returned instead, so picking those effects by hand
     * lands on that set.
     */
    private SetId identifySet() {
        SetId setId = CustomSetSupplier.INSTANCE.createUnsavedSetId();

        for (Map.Entry<EffectCategory, EffectRecord> selection : selectionMap.entrySet()) {
            EffectCategory category = selection.getKey();

            // make sure we don't include a set entry
            EffectRecord record = selection.getValue();

            // Non-effect picks are left out, so they remove their category from the combination
            // instead of adding a component.
            if (category != EffectCategory.SETS && ! effectSupplier.isNonEffect(record.getId())) {
                logger.debug("Putting set component: " + record.getId());
                setId.putSetComponent(record.getId());
            }
        }

        // attempt to match constructed set to some existing set that uses the exact same combination
        SetRecord existingSetRecord = effectSupplier.findRegisteredSetByComponents(setId.getSetComponents());

        if (existingSetRecord != null) {
            logger.debug("Selection combination matches existing set. Using that: set=" + existingSetRecord.getName());
            setId = (SetId) existingSetRecord.getId();
        } else {
            logger.debug("Selection combination is unique.");
        }

        return setId;
    }

    /**
     * Shows the remembered pick of the current category; the record is null when that category has
     * no selection.
     */
    private void updateGallerySelection() {
        EffectRecord effectRecord = selectionMap.get(selectedCategory);

        // set the effect
        effectGallery.reset();
        effectGallery.setSecondarySelection(effectAdapter.getPosition(effectRecord));
    }

    /**
     * Checks only the selected category's button and unchecks the others. Reset is not in
     * buttonMap and is never touched.
     */
    private void updateButtonStates() {
        for (Map.Entry<EffectCategory, Integer> entry : buttonMap.entrySet()) {
            RadioIconButton button = this.getButton(entry.getKey());

            if (button != null) {
                this.getButton(entry.getKey()).setChecked(entry.getKey() == selectedCategory);
            }

        }
    }

    private void notifySetChanged(SetRecord setRecord, EffectRecord setComponentRecord) {
        if (listener != null) {
            listener.onSetChanged(setRecord, setComponentRecord);
        }
    }

    /**
     * setComponentRecord is null when a whole set was chosen; only real set changes are reported.
     */
    public interface EffectSelectorListener {
        void onSetChanged(SetRecord setRecord, EffectRecord setComponentRecord);
    }
}
