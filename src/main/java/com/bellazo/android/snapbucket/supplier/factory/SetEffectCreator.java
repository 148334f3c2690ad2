/*
 * Builds one image effect from a whole set. Each component id of the set is looked up in the
 * shared MasterEffectSupplier, the found records are sorted by EffectRecordSetOrder, and their
 * creators become the stages of the inherited pipeline. A record whose creator is an
 * EffectOverrider may first swap in replacement creators, keyed by effect id, for other effects in
 * the same set. Ids with no record are logged and dropped, so a set with no known components
 * yields an empty pipeline.
 */
package com.bellazo.android.snapbucket.supplier.factory;

import com.bellazo.android.commons.image.effects.ImageEffect;
import com.bellazo.android.snapbucket.supplier.EffectId;
import com.bellazo.android.snapbucket.supplier.EffectRecord;
import com.bellazo.android.snapbucket.supplier.EffectRecordSetOrder;
import com.bellazo.android.snapbucket.supplier.MasterEffectSupplier;
import com.bellazo.android.snapbucket.supplier.SetId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetEffectCreator extends PipelineEffectCreator {
    private static final Logger logger = LoggerFactory.getLogger(SetEffectCreator.class);
    private SetId setId;
    
    public SetEffectCreator(SetId setId) {
        this.setId = setId;
    }
    
    public ImageEffect create(int width, int height) {
        // Cleared first so repeated calls rebuild the pipeline instead of appending to the stages
        // left by an earlier call.
        pipeline.clear();
        
        List<EffectRecord> effectRecords = new ArrayList<EffectRecord>();
        
        List<EffectId> setComponents = setId.getSetComponents();
        for(EffectId effectId : setComponents) {
            EffectRecord record = MasterEffectSupplier.INSTANCE.findEffect(effectId);
            if(record != null) {
                effectRecords.add(record);
            } else {
                logger.warn("Effect not found: " + effectId);
            }
        }
        
        // The sort fixes stage order and also decides which override wins below, because putAll
        // lets a later record overwrite an earlier override for the same id.
        Collections.sort(effectRecords, new EffectRecordSetOrder());
        
        List<EffectCreator> effectCreators = applyOverrides(effectRecords);
        
        pipeline.addAll(effectCreators);
        
        return super.create(width, height);
    }
    
    private List<EffectCreator> applyOverrides(List<EffectRecord> effectRecords) {
        // Collect the overrides that effects in this set supply for other effects
        Map<EffectId, EffectCreator> allEffectOverrides = new HashMap<EffectId, EffectCreator>();
        for(EffectRecord effectRecord : effectRecords) {
            EffectCreator creator = effectRecord.getEffectCreator();
            if(creator instanceof EffectOverrider) {
                Map<EffectId, EffectCreator> effectOverrides = ((EffectOverrider) creator).getEffectOverrides(setId);
                if(effectOverrides != null) {
                    allEffectOverrides.putAll(effectOverrides);
                }
            }
        }
        
        List<EffectCreator> effectCreators = new ArrayList<EffectCreator>();
        for(EffectRecord effectRecord : effectRecords) {
            // An override replaces only the creator, and the record keeps its sorted position. For
            // example, records A and B where B overrides A give the stages [override of A, B].
            EffectCreator effectCreator = allEffectOverrides.get(effectRecord.getId());
            if(effectCreator == null) {
                effectCreator = effectRecord.getEffectCreator();
            } else {
                logger.debug("Override found for: " + effectRecord.getId());
            }
            effectCreators.add(effectCreator);
        }
        
        return effectCreators;
    }
}
