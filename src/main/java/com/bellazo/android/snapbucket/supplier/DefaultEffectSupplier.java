/*
 * Builds and serves the one in-app registry of built-in image looks: filters, light and bokeh
 * overlays, vignettes, frames, and preset sets made from them. The enum's only constant holds a
 * Supply that init() fills once, in the order filters, effects, vignettes, frames, then sets, and
 * then marks every registered set as system locked. The lookup methods pass straight through to
 * that Supply, so they only find records once init() has run. The instance also registers itself
 * with RewardManager, and when rewards are picked up it invalidates the Supply while holding the
 * Supply's lock.
 */
package com.bellazo.android.snapbucket.supplier;

import com.bellazo.android.commons.image.effects.pb.OutlineEffect;
import com.bellazo.android.commons.image.effects.pb.SobelEdgeEffect;
import com.bellazo.android.snapbucket.R;
import com.bellazo.android.snapbucket.gaming.CompleteTagRewardRule;
import com.bellazo.android.snapbucket.gaming.InviteFriendsRewardRule;
import com.bellazo.android.snapbucket.gaming.RewardManager;
import com.bellazo.android.snapbucket.gaming.RewardRule;
import com.bellazo.android.snapbucket.gaming.SaveSetRewardRule;
import com.bellazo.android.snapbucket.gaming.UploadRewardRule;
import com.bellazo.android.snapbucket.supplier.factory.BlackWhiteEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.BlueTintEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.BronzeTintEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.CrossProcessEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.GrainyEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.HopePosterEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.InstantEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.LomoishEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.MosaicWarholEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.NegativeEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.NightVisionEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.ResourceCompositeEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.RetroEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.SepiaEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.SetEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.SimpleEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.ToyCameraEffectCreator;
import com.bellazo.android.snapbucket.supplier.factory.VintageEffectCreator;

import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A default supplier of ALL effect records which are distributed with the application. See
 * {@link Supply} for a general overview of the record provisioning.
 * 
 * @see Supply
 */
public enum DefaultEffectSupplier implements EffectSupplier, RewardManager.RewardListener {
    /**
     * Only one instance of this class
     */
    INSTANCE;

    /**
     * Static, so one logger is shared by the class; it is only used to warn when init() is called
     * a second time.
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultEffectSupplier.class); //$NON-NLS-1$

    /**
     * Each EffectId joins a fixed identifier string, an EffectCategory and a display-name string
     * resource. The string is passed as is, so changing it gives the record a different
     * identifier. These statics are initialized after INSTANCE is constructed, so they are read
     * from methods such as init() rather than from instance field initializers.
     */
    private static final EffectId filterXProcess   = new EffectId("1d5490a6-3fdc-4549-93c8-76b6cbc75a94", EffectCategory.FILTERS, R.string.filter_x_process); //$NON-NLS-1$
    private static final EffectId filterBAndW      = new EffectId("32c7d878-deb9-4062-9b20-f2c8370a4560", EffectCategory.FILTERS, R.string.filter_b_and_w); //$NON-NLS-1$
    private static final EffectId filterLomoish    = new EffectId("0e35acb7-1f51-4299-8735-4e239e765e89", EffectCategory.FILTERS, R.string.filter_lomoish); //$NON-NLS-1$
    private static final EffectId filterVintage    = new EffectId("9d4f809a-dd13-4a38-9f0a-3989c6f7d6a3", EffectCategory.FILTERS, R.string.filter_vintage); //$NON-NLS-1$
    private static final EffectId filterBronzeTint = new EffectId("9272d914-82c5-4855-a303-2c58b41d6add", EffectCategory.FILTERS, R.string.filter_bronze_tint); //$NON-NLS-1$
    private static final EffectId filterGrainy     = new EffectId("820d45ce-8fea-445d-b9c8-5d85ba7e98ea", EffectCategory.FILTERS, R.string.filter_grainy); //$NON-NLS-1$
    private static final EffectId filterSepiaTint  = new EffectId("ce8cca29-e692-4a0c-9392-bc101dfae02b", EffectCategory.FILTERS, R.string.filter_sepia_tint); //$NON-NLS-1$
    private static final EffectId filterOutline    = new EffectId("25bfe5be-b374-49ad-9a35-a2cfc2a63844", EffectCategory.FILTERS, R.string.filter_outline); //$NON-NLS-1$
    private static final EffectId filterRetro      = new EffectId("b3a5b8f6-99cc-4fcc-8edf-cc5642ccfa25", EffectCategory.FILTERS, R.string.filter_retro); //$NON-NLS-1$

    /**
     * These five filters, and the sets built on them, are the ones later registered with a
     * RewardRule. The group above is registered without one, except that filterColorNegative and
     * filterQuadrant also get none.
     */
    private static final EffectId filterBlueTint      = new EffectId("1f890147-c7c4-4acb-b758-700999eb5728", EffectCategory.FILTERS, R.string.filter_blue_tint); //$NON-NLS-1$
    private static final EffectId filterEdge          = new EffectId("989f428d-bcfb-4c5d-9225-91f7077a801a", EffectCategory.FILTERS, R.string.filter_edge); //$NON-NLS-1$
    private static final EffectId filterToy           = new EffectId("0e70c8d7-3a18-4af5-8b1c-d8a5fa232cb7", EffectCategory.FILTERS, R.string.filter_toy); //$NON-NLS-1$
    private static final EffectId filterColorNegative = new EffectId("c209f69d-a3f1-454d-9756-d27c3c2f38af", EffectCategory.FILTERS, R.string.filter_color_negative); //$NON-NLS-1$
    private static final EffectId filterGreenShade    = new EffectId("f072e9fb-19c6-4e3d-9806-62065527c3a2", EffectCategory.FILTERS, R.string.filter_green_shade); //$NON-NLS-1$
    private static final EffectId filterPosterize     = new EffectId("de6c067e-5f3b-4f48-a93a-b80d9aca4ca8", EffectCategory.FILTERS, R.string.filter_posterize); //$NON-NLS-1$
    private static final EffectId filterQuadrant      = new EffectId("512bafc2-cb15-4aca-9024-73aaf7512781", EffectCategory.FILTERS, R.string.filter_quadrant); //$NON-NLS-1$

    /**
     * Overlay effects in EffectCategory.EFFECTS; each one is later backed by a
     * ResourceCompositeEffectCreator built from drawable resources.
     */
    private static final EffectId effectLightsRainbow = new EffectId("a4a16e98-95a1-4176-a0eb-823f0085f9d5", EffectCategory.EFFECTS, R.string.effect_lights_rainbow); //$NON-NLS-1$
    private static final EffectId effectLightsRed     = new EffectId("8d97f966-4e77-4d28-96e8-94d74fc0bf48", EffectCategory.EFFECTS, R.string.effect_lights_red); //$NON-NLS-1$
    private static final EffectId effectLightsBlue    = new EffectId("9d517038-568b-4c75-aa0a-daab267a9c34", EffectCategory.EFFECTS, R.string.effect_lights_blue); //$NON-NLS-1$
    private static final EffectId effectLightsOrange  = new EffectId("ff7883cc-41ac-4bf4-8cec-b35290d26bf5", EffectCategory.EFFECTS, R.string.effect_lights_orange); //$NON-NLS-1$
    private static final EffectId effectLightsSunlight= new EffectId("164cb857-58e0-4614-afb9-952d7bccc524", EffectCategory.EFFECTS, R.string.effect_lights_sunlight); //$NON-NLS-1$
    private static final EffectId effectLightsPurple  = new EffectId("c9fa4052-a358-4582-95f5-606ff72d0645", EffectCategory.EFFECTS, R.string.effect_lights_purple); //$NON-NLS-1$

    /**
     * Bokeh overlays; only effectBokehStars and effectBokehHearts are given a RewardRule when
     * registered.
     */
    private static final EffectId effectBokehStars    = new EffectId("c63e6a7e-177e-41b6-af25-eaa8808941a4", EffectCategory.EFFECTS, R.string.effect_bokeh_stars); //$NON-NLS-1$
    private static final EffectId effectBokehRainbow  = new EffectId("29d22b7a-9823-459b-b82c-7250e144bdf6", EffectCategory.EFFECTS, R.string.effect_bokeh_rainbow); //$NON-NLS-1$
    private static final EffectId effectBokehHearts   = new EffectId("75008ea7-2789-4316-934c-fa9ccc9a4cbf", EffectCategory.EFFECTS, R.string.effect_bokeh_hearts); //$NON-NLS-1$
    private static final EffectId effectBokehOrange   = new EffectId("e2c8633a-5ed7-4a40-a356-189c64c2ace2", EffectCategory.EFFECTS, R.string.effect_bokeh_orange); //$NON-NLS-1$
    private static final EffectId effectBokehPurple   = new EffectId("eee1c523-2ed9-4914-97ca-d487ff9e1645", EffectCategory.EFFECTS, R.string.effect_bokeh_purple); //$NON-NLS-1$

    /**
     * Used as a component of setDream, so it must stay registered for that set's component list to
     * resolve.
     */
    private static final EffectId effectGlitterPurple = new EffectId("9f502f52-db57-4c94-b192-f6f422a66957", EffectCategory.EFFECTS, R.string.effect_glitter_purple); //$NON-NLS-1$

    /**
     * Vignettes come in black and white pairs. vignetteSmallBlack is a component of six sets: pro,
     * classic, thirties, sunrise, film and sky.
     */
    private static final EffectId vignetteLargeBlack  = new EffectId("f7fd67ce-5c05-4ed5-a407-72b2e1a5ed63", EffectCategory.VIGNETTES, R.string.vignette_large_black); //$NON-NLS-1$
    private static final EffectId vignetteLargeWhite  = new EffectId("cd7a6a48-a7ef-4d1b-ab37-cf2c77b3479d", EffectCategory.VIGNETTES, R.string.vignette_large_white); //$NON-NLS-1$
    private static final EffectId vignetteSmallBlack  = new EffectId("036161e1-aef0-4c92-925b-8268c56e96b3", EffectCategory.VIGNETTES, R.string.vignette_small_black); //$NON-NLS-1$
    private static final EffectId vignetteSmallWhite  = new EffectId("0dc25703-5bc3-44b8-99f4-0b1afc8d63a0", EffectCategory.VIGNETTES, R.string.vignette_small_white); //$NON-NLS-1$
    private static final EffectId vignetteSquareBlack = new EffectId("32b6a9b6-0185-45c2-8d5d-454b805c2958", EffectCategory.VIGNETTES, R.string.vignette_square_black); //$NON-NLS-1$
    private static final EffectId vignetteSquareWhite = new EffectId("022575f6-a3af-483b-aaf8-a9dabf9ea46b", EffectCategory.VIGNETTES, R.string.vignette_square_white); //$NON-NLS-1$
    private static final EffectId vignetteGrungeBlack = new EffectId("86cb9647-370c-46cf-85e6-55af90e0b7ca", EffectCategory.VIGNETTES, R.string.vignette_grunge_black); //$NON-NLS-1$
    private static final EffectId vignetteGrungeWhite = new EffectId("349973a7-f4a3-4a1c-973f-2a1fc20f2b88", EffectCategory.VIGNETTES, R.string.vignette_grunge_white); //$NON-NLS-1$

    /**
     * Frames in EffectCategory.FRAMES. frameInstant is the only frame with its own creator class,
     * and frameStamp the only one registered with a RewardRule.
     */
    private static final EffectId frameSquareWhite      = new EffectId("0c9c2c3f-b833-4f15-925b-e6fd928bec57", EffectCategory.FRAMES, R.string.frame_square_white); //$NON-NLS-1$
    private static final EffectId frameSquareBlack      = new EffectId("7aad30b4-75a8-482a-9c8b-ef9c8a640772", EffectCategory.FRAMES, R.string.frame_square_black); //$NON-NLS-1$
    private static final EffectId frameRoundedWhite     = new EffectId("aa56c3ca-dc02-4701-9d44-fd1f3aad5bf8", EffectCategory.FRAMES, R.string.frame_rounded_white); //$NON-NLS-1$
    private static final EffectId frameRoundedBlack     = new EffectId("3744bbfd-5186-4eee-b05c-cbc1bbe1aaab", EffectCategory.FRAMES, R.string.frame_rounded_black); //$NON-NLS-1$
    private static final EffectId frameRoundedHiWhite   = new EffectId("3648462b-ef51-4ca3-beba-88ebc8f3dc27", EffectCategory.FRAMES, R.string.frame_rounded_hi_white); //$NON-NLS-1$
    private static final EffectId frameRoundedHiBlack   = new EffectId("ce803486-a1a8-4898-b180-afa69e9aa30b", EffectCategory.FRAMES, R.string.frame_rounded_hi_black); //$NON-NLS-1$
    private static final EffectId frameGrungeWhite      = new EffectId("3d1a2c64-2526-4db7-98fa-e2d83c4b4c19", EffectCategory.FRAMES, R.string.frame_grunge_white); //$NON-NLS-1$
    private static final EffectId frameGrungeBlack      = new EffectId("b63ea5b6-4f92-4500-a2d2-bf2b3f48cb09", EffectCategory.FRAMES, R.string.frame_grunge_black); //$NON-NLS-1$
    private static final EffectId frameInstant          = new EffectId("993006ae-954b-41f9-ab98-fdcd532d4f85", EffectCategory.FRAMES, R.string.frame_instant); //$NON-NLS-1$
    private static final EffectId frameWestern          = new EffectId("97dc2f74-9039-4b39-bd3a-537206a67420", EffectCategory.FRAMES, R.string.frame_western); //$NON-NLS-1$
    private static final EffectId frameFilmRoll         = new EffectId("439ccd57-91a6-46e7-8b92-6456b27831a3", EffectCategory.FRAMES, R.string.frame_film_roll); //$NON-NLS-1$
    private static final EffectId frameStamp            = new EffectId("ff5c4975-3a7b-4dc5-ab34-37dcdb47f6d0", EffectCategory.FRAMES, R.string.frame_stamp); //$NON-NLS-1$

    /**
     * A SetId takes an identifier string, a name resource and the component EffectIds in the order
     * listed. The array can only name ids declared above, because a forward reference in a static
     * initializer does not compile. Sets reuse components freely, for example frameRoundedWhite
     * appears in four sets.
     */
    private static final SetId setPro         = new SetId("8c62765a-bacb-41a8-b375-d4eb88d9775f", R.string.set_pro,     new EffectId[] { filterXProcess, vignetteSmallBlack, frameRoundedHiWhite }); //$NON-NLS-1$
    private static final SetId setClassic     = new SetId("f137c1a0-cdea-45ce-9629-dc0bf9324967", R.string.set_classic, new EffectId[] { filterBAndW, vignetteSmallBlack, frameSquareWhite }); //$NON-NLS-1$
    private static final SetId setLomo        = new SetId("de2f8751-104c-4e54-8dc7-71513dc93ca0", R.string.set_lomo,    new EffectId[] { filterLomoish, vignetteSquareBlack }); //$NON-NLS-1$
    private static final SetId setThirties    = new SetId("67b1d196-c3f0-44d0-a168-182f7fa8f7f1", R.string.set_thirties,new EffectId[] { filterVintage, vignetteSmallBlack, frameRoundedWhite }); //$NON-NLS-1$
    private static final SetId setSunrise     = new SetId("05563aa7-d41a-4b04-8126-d511ae983fea", R.string.set_sunrise,  new EffectId[] { filterBronzeTint, vignetteSmallBlack, frameGrungeWhite }); //$NON-NLS-1$
    private static final SetId setFilm        = new SetId("f108b825-5d1c-4766-9e2d-2d99a1953c53", R.string.set_film,     new EffectId[] { filterGrainy, vignetteSmallBlack, frameGrungeBlack }); //$NON-NLS-1$
    private static final SetId setAntique     = new SetId("e0b3d14e-8212-43c6-aa8a-18f55f6bd820", R.string.set_antique,  new EffectId[] { filterSepiaTint, frameRoundedWhite }); //$NON-NLS-1$
    private static final SetId setGhost       = new SetId("3793b793-2e9c-45d8-af5f-9fbb92fe0ce3", R.string.set_ghost,    new EffectId[] { filterOutline, vignetteLargeBlack, frameRoundedWhite }); //$NON-NLS-1$
    private static final SetId setSeventies   = new SetId("00995ef7-465c-46e2-8a99-83cae7d4a503", R.string.set_seventies,new EffectId[] { filterRetro, frameInstant }); //$NON-NLS-1$

    /**
     * Each set in this group is later registered with the same RewardRule class and argument as
     * its rewarded component. For example setSky gets UploadRewardRule(1), as filterBlueTint does,
     * and setPostage gets UploadRewardRule(13), as frameStamp does.
     */
    private static final SetId setSky         = new SetId("0b577620-5371-431b-91d2-f3fd7d72195b", R.string.set_sky,      new EffectId[] { filterBlueTint, effectLightsPurple, vignetteSmallBlack, frameRoundedHiBlack }); //$NON-NLS-1$
    private static final SetId setShadow      = new SetId("d8dbccc7-ab4b-46eb-a09a-2296d60c42af", R.string.set_shadow,   new EffectId[] { filterEdge, vignetteLargeWhite, frameRoundedBlack }); //$NON-NLS-1$
    private static final SetId setToyCam      = new SetId("f935600a-5f32-4080-8b82-73b62b3abcb2", R.string.set_toy_cam,  new EffectId[] { filterToy, frameRoundedHiWhite }); //$NON-NLS-1$
    private static final SetId setNightVision = new SetId("99f5b52a-5a77-477f-a118-f18834c608b3", R.string.set_night_vision,  new EffectId[] { filterGreenShade, vignetteLargeBlack }); //$NON-NLS-1$
    private static final SetId set35mm        = new SetId("0914ff81-6053-4f30-9c1a-e055991bfce2", R.string.set_35mm, new EffectId[] { filterColorNegative, frameFilmRoll }); //$NON-NLS-1$
    private static final SetId setPostage     = new SetId("b3cf6fcc-86c5-4cb0-bd24-1b59eb0644c0", R.string.set_postage, new EffectId[] { filterRetro, frameStamp }); //$NON-NLS-1$

    /**
     * These three sets are registered without a RewardRule. setPoster still reuses
     * frameSquareWhite, which it shares with setClassic.
     */
    private static final SetId setDream      = new SetId("efe01049-c095-455f-9f41-bca9cd3e508c", R.string.set_dream, new EffectId[] { filterBAndW, effectGlitterPurple, vignetteSmallWhite }); //$NON-NLS-1$
    private static final SetId setPopArt     = new SetId("fbf85a67-9f8b-4e1a-b26f-1105142c67b4", R.string.set_pop_art, new EffectId[] { filterQuadrant, frameRoundedWhite }); //$NON-NLS-1$
    private static final SetId setPoster     = new SetId("f842a7af-c231-47bc-8318-e4a45be6fafe", R.string.set_poster, new EffectId[] { filterPosterize, frameSquareWhite }); //$NON-NLS-1$

    /**
     * Set by init() only after all five registration passes complete, so an exception in any pass
     * leaves it false.
     */
    private boolean initialized;

    /**
     * Created once when INSTANCE is constructed, and never replaced. Every lookup, registration
     * and invalidation in this class goes through this one object.
     */
    private Supply supply = new Supply();

    /**
     * Populates the Supply on the first call only. Later calls log a warning and change nothing,
     * so records are not registered twice and the listener is not added twice.
     */
    public void init() {
        if (initialized) {
            logger.warn("Already initialized."); //$NON-NLS-1$
        } else {
            // Order matters. The sets registered last name components from the earlier passes, so
            // those ids are all registered before any set is.
            initFilters();
            initEffects();
            initVignettes();
            initFrames();
            // Runs last. Its closing loop system-locks only the sets that are already registered
            // by that point.
            initPrecannedSets();
            // Set before the listener is added, so a reward callback arriving from here on sees a
            // fully populated Supply.
            initialized = true;

            // From here on, RewardManager can call onRewardsUnlocked and onRewardsPickedUp on this
            // instance. Because the guard above admits only the first call, the listener is added
            // once.
            RewardManager.addListener(this);
        }
    }

    /**
     * Returns the live Supply object rather than a copy, so callers share the same state that
     * onRewardsPickedUp invalidates.
     */
    @Override
    public Supply getSupply() {
        return supply;
    }

    /**
     * Looks up by the identifier string given to EffectId and SetId above; the answer comes
     * entirely from Supply.
     */
    @Override
    public EffectRecord findEffect(String uuid) {
        return supply.findEffect(uuid);
    }

    /**
     * Same lookup keyed by the EffectId object. What comes back for an id that was never
     * registered depends on Supply.findEffect.
     */
    @Override
    public EffectRecord findEffect(EffectId effectId) {
        return supply.findEffect(effectId);
    }

    /**
     * Sets go through the same findEffect call as effects, and the result is cast to SetRecord. If
     * an id maps to a record of another type, the cast throws ClassCastException; a null result
     * passes through the cast unchanged.
     */
    @Override
    public SetRecord findSet(SetId setId) {
        return (SetRecord) supply.findEffect(setId);
    }

    /**
     * Passes the caller's component list straight to Supply, which decides whether the list
     * matches one of the sets registered in initPrecannedSets.
     */
    @Override
    public SetRecord findRegisteredSetByComponents(List<EffectId> setComponents) {
        return supply.findRegisteredSetByComponents(setComponents);
    }

    // ------------------------------------------------------------------------
    // RewardListener
    // ------------------------------------------------------------------------
    @Override
    public void onRewardsUnlocked() {
    }

    /**
     * The callback's name says picked-up rewards can change which records apply, so the Supply is
     * told to invalidate whatever it holds for them.
     */
    @Override
    public void onRewardsPickedUp() {
        // Takes the Supply's own lock so that invalidation does not interleave with other code
        // that holds the same lock.
        supply.lock();
        try {
            supply.invalidate();
        } finally {
            // In finally so that the lock is released even if invalidate() throws; otherwise later
            // lock() calls could block.
            supply.unlock();
        }
    }

    /**
     * Sixteen filters. Eleven use the three-argument register (id, creator, preview drawable).
     * Five use the five-argument form, which also passes a RewardRule and a reward string
     * resource.
     */
    private void initFilters() {
        supply.register(filterXProcess,   new CrossProcessEffectCreator(), R.drawable.prev_filter_x_process);
        supply.register(filterBAndW,      new BlackWhiteEffectCreator(),   R.drawable.prev_filter_b_w);
        supply.register(filterLomoish,    new LomoishEffectCreator(),      R.drawable.prev_filter_lomoish);
        supply.register(filterVintage,    new VintageEffectCreator(),      R.drawable.prev_filter_vintage);
        supply.register(filterBronzeTint, new BronzeTintEffectCreator(),   R.drawable.prev_filter_bronze_tint);
        supply.register(filterGrainy,     new GrainyEffectCreator(),       R.drawable.prev_filter_grainy);
        supply.register(filterSepiaTint,  new SepiaEffectCreator(),        R.drawable.prev_filter_sepia_tint);
        // Outline has no dedicated creator, so SimpleEffectCreator receives the effect class
        // object to build from, as filterEdge does with SobelEdgeEffect.
        supply.register(filterOutline,    new SimpleEffectCreator(OutlineEffect.class), R.drawable.prev_filter_outline);
        supply.register(filterRetro,      new RetroEffectCreator(),        R.drawable.prev_filter_retro);

        // Registered here without a rule. These filters are the components of set35mm and
        // setPopArt, which are also registered without a rule.
        supply.register(filterColorNegative, new NegativeEffectCreator(),  R.drawable.prev_filter_color_negative);
        supply.register(filterQuadrant,      new MosaicWarholEffectCreator(),   R.drawable.prev_filter_quadrant);

        {
            // Each braced block gives its own rule variable a narrow scope, so the same name can
            // be reused per registration. Every record also gets its own RewardRule instance
            // rather than a shared one.
            final RewardRule rule = new UploadRewardRule(1);
            // The extra arguments are the RewardRule and a reward string resource. setSky is later
            // registered with an identical UploadRewardRule(1).
            supply.register(filterBlueTint, new BlueTintEffectCreator(), R.drawable.prev_filter_blue_tint, rule, R.string.reward_filter_blue_tint);
        }

        {
            // Same rule class as filterBlueTint but with a different argument; setShadow is
            // registered with the matching UploadRewardRule(7).
            final RewardRule rule = new UploadRewardRule(7);
            supply.register(filterEdge, new SimpleEffectCreator(SobelEdgeEffect.class), R.drawable.prev_filter_edge, rule, R.string.reward_filter_edge);
        }

        {
            final RewardRule rule = new UploadRewardRule(3);
            supply.register(filterToy, new ToyCameraEffectCreator(), R.drawable.prev_filter_toy, rule, R.string.reward_filter_toy);
        }

        {
            final RewardRule rule = new UploadRewardRule(9);
            supply.register(filterGreenShade, new NightVisionEffectCreator(), R.drawable.prev_filter_green_shade, rule, R.string.reward_filter_green_shade);
        }

        {
            // The only filter using InviteFriendsRewardRule; setPoster repeats the same rule with
            // the same argument, 5.
            final RewardRule rule = new InviteFriendsRewardRule(5);
            supply.register(filterPosterize, new HopePosterEffectCreator(), R.drawable.prev_filter_posterize, rule, R.string.reward_filter_posterize);
        }
    }

    /**
     * Twelve overlays, each built by a ResourceCompositeEffectCreator from drawable resources.
     * Four of them carry a RewardRule, each of a different kind or argument: CompleteTag 1, Upload
     * 1, SaveSet 1, SaveSet 4.
     */
    private void initEffects() {
        // The first drawable feeds the composite creator; the last argument is a separate preview
        // drawable, so the two must be kept apart when editing.
        supply.register(effectLightsRainbow,  new ResourceCompositeEffectCreator(R.drawable.effect_lights_rainbow),  R.drawable.prev_effect_lights_rainbow);
        supply.register(effectLightsRed,      new ResourceCompositeEffectCreator(R.drawable.effect_lights_red),      R.drawable.prev_effect_lights_red);
        supply.register(effectLightsBlue,     new ResourceCompositeEffectCreator(R.drawable.effect_lights_blue),     R.drawable.prev_effect_lights_blue);
        supply.register(effectLightsOrange,   new ResourceCompositeEffectCreator(R.drawable.effect_lights_orange),   R.drawable.prev_effect_lights_orange);

        {
            // Uses CompleteTagRewardRule, a different rule kind from the upload-based rules used
            // by the filters.
            final RewardRule rule = new CompleteTagRewardRule(1);
            supply.register(effectLightsSunlight, new ResourceCompositeEffectCreator(R.drawable.effect_lights_sunlight),  R.drawable.prev_effect_lights_sunlight, rule, R.string.reward_effect_lights_sunlight);
        }

        {
            final RewardRule rule = new UploadRewardRule(1);
            supply.register(effectLightsPurple,   new ResourceCompositeEffectCreator(R.drawable.effect_lights_purple),   R.drawable.prev_effect_lights_purple, rule, R.string.reward_effect_lights_purple);
        }

        {
            // SaveSetRewardRule appears only in this method, here and for effectBokehHearts.
            final RewardRule rule = new SaveSetRewardRule(1);
            supply.register(effectBokehStars, new ResourceCompositeEffectCreator(R.drawable.effect_bokeh_stars), R.drawable.prev_effect_bokeh_stars, rule, R.string.reward_effect_bokeh_stars);
        }

        // Registered between two rewarded bokeh effects but with no rule. Registration order here
        // does not follow reward status.
        supply.register(effectBokehRainbow,   new ResourceCompositeEffectCreator(R.drawable.effect_bokeh_rainbow),   R.drawable.prev_effect_bokeh_rainbow);

        {
            final RewardRule rule = new SaveSetRewardRule(4);
            // Two drawables are passed, named horizontal and vertical; frameStamp is the only
            // other record built this way.
            supply.register(effectBokehHearts,
                    new ResourceCompositeEffectCreator(R.drawable.effect_bokeh_hearts_horizontal, R.drawable.effect_bokeh_hearts_vertical),
                    R.drawable.prev_effect_bokeh_hearts, rule, R.string.reward_effect_bokeh_hearts);
        }

        supply.register(effectBokehOrange,   new ResourceCompositeEffectCreator(R.drawable.effect_bokeh_orange),   R.drawable.prev_effect_bokeh_orange);
        supply.register(effectBokehPurple,   new ResourceCompositeEffectCreator(R.drawable.effect_bokeh_purple),   R.drawable.prev_effect_bokeh_purple);

        // Registered without a rule, although setDream, which uses it, is also unrewarded.
        supply.register(effectGlitterPurple, new ResourceCompositeEffectCreator(R.drawable.effect_glitter_purple), R.drawable.prev_effect_glitter_purple);
    }

    /**
     * Eight vignettes as black and white pairs; only vignetteGrungeWhite, the last one, is
     * registered with a rule.
     */
    private void initVignettes() {
        supply.register(vignetteLargeBlack,  new ResourceCompositeEffectCreator(R.drawable.vignette_large_black),  R.drawable.prev_vignette_large_black);
        supply.register(vignetteLargeWhite,  new ResourceCompositeEffectCreator(R.drawable.vignette_large_white),  R.drawable.prev_vignette_large_white);
        supply.register(vignetteSmallBlack,  new ResourceCompositeEffectCreator(R.drawable.vignette_small_black),  R.drawable.prev_vignette_small_black);
        supply.register(vignetteSmallWhite,  new ResourceCompositeEffectCreator(R.drawable.vignette_small_white),  R.drawable.prev_vignette_small_white);
        supply.register(vignetteSquareBlack, new ResourceCompositeEffectCreator(R.drawable.vignette_square_black), R.drawable.prev_vignette_square_black);
        supply.register(vignetteSquareWhite, new ResourceCompositeEffectCreator(R.drawable.vignette_square_white), R.drawable.prev_vignette_square_white);
        supply.register(vignetteGrungeBlack, new ResourceCompositeEffectCreator(R.drawable.vignette_grunge_black), R.drawable.prev_vignette_grunge_black);

        {
            // CompleteTagRewardRule again, here with argument 4 against the argument 1 used for
            // effectLightsSunlight.
            final RewardRule rule = new CompleteTagRewardRule(4);
            supply.register(vignetteGrungeWhite, new ResourceCompositeEffectCreator(R.drawable.vignette_grunge_white), R.drawable.prev_vignette_grunge_white, rule, R.string.reward_vignette_grunge_white);
        }

    }

    /**
     * Twelve frames. All but frameInstant are built from drawables, and frameStamp is the one
     * rewarded frame.
     */
    private void initFrames() {
        supply.register(frameSquareWhite,    new ResourceCompositeEffectCreator(R.drawable.frame_square_white),    R.drawable.prev_frame_square_white);
        supply.register(frameSquareBlack,    new ResourceCompositeEffectCreator(R.drawable.frame_square_black),    R.drawable.prev_frame_square_black);
        supply.register(frameRoundedWhite,   new ResourceCompositeEffectCreator(R.drawable.frame_rounded_white),   R.drawable.prev_frame_rounded_white);
        supply.register(frameRoundedBlack,   new ResourceCompositeEffectCreator(R.drawable.frame_rounded_black),   R.drawable.prev_frame_rounded_black);
        supply.register(frameRoundedHiWhite, new ResourceCompositeEffectCreator(R.drawable.frame_rounded_hi_white), R.drawable.prev_frame_rounded_hi_white);
        supply.register(frameRoundedHiBlack, new ResourceCompositeEffectCreator(R.drawable.frame_rounded_hi_black), R.drawable.prev_frame_rounded_hi_black);
        supply.register(frameGrungeWhite,    new ResourceCompositeEffectCreator(R.drawable.frame_grunge_white),    R.drawable.prev_frame_grunge_white);
        supply.register(frameGrungeBlack,    new ResourceCompositeEffectCreator(R.drawable.frame_grunge_black),    R.drawable.prev_frame_grunge_black);
        // Uses a dedicated creator with no drawable argument, unlike every other frame; only the
        // preview is a resource.
        supply.register(frameInstant,        new InstantEffectCreator(),                       R.drawable.prev_frame_instant);
        supply.register(frameWestern,        new ResourceCompositeEffectCreator(R.drawable.frame_western),         R.drawable.prev_frame_western);
        supply.register(frameFilmRoll,       new ResourceCompositeEffectCreator(R.drawable.frame_film_roll),       R.drawable.prev_frame_film_roll);

        {
            // The argument matches the UploadRewardRule(13) later given to setPostage, the set
            // that uses this frame.
            final RewardRule rule = new UploadRewardRule(13);
            supply.register(frameStamp, new ResourceCompositeEffectCreator(R.drawable.frame_stamp_horizontal, R.drawable.frame_stamp_vertical), R.drawable.prev_frame_stamp, rule, R.string.reward_frame_stamp);
        }


    }

    /**
     * Registers all eighteen SetIds, each with a SetEffectCreator built from that same SetId, and
     * then system-locks every record in EffectCategory.SETS.
     */
    private void initPrecannedSets() {
        // The creator and the registration receive the same SetId, so the creator works from
        // exactly the component list declared for that set.
        supply.register(setPro,         new SetEffectCreator(setPro),         R.drawable.prev_set_pro);
        supply.register(setClassic,     new SetEffectCreator(setClassic),     R.drawable.prev_set_classic);
        supply.register(setLomo,        new SetEffectCreator(setLomo),        R.drawable.prev_set_lomo);
        supply.register(setThirties,    new SetEffectCreator(setThirties),    R.drawable.prev_set_30s);
        supply.register(setSunrise,     new SetEffectCreator(setSunrise),     R.drawable.prev_set_sunrise);
        supply.register(setFilm,        new SetEffectCreator(setFilm),        R.drawable.prev_set_film);
        supply.register(setAntique,     new SetEffectCreator(setAntique),     R.drawable.prev_set_antique);
        supply.register(setGhost,       new SetEffectCreator(setGhost),       R.drawable.prev_set_ghost);
        supply.register(setSeventies,   new SetEffectCreator(setSeventies),   R.drawable.prev_set_70s);
        supply.register(set35mm,        new SetEffectCreator(set35mm),        R.drawable.prev_set_35mm);

        // The declaration order of the sets is not kept: setDream and setPopArt are registered
        // before the rewarded sets, and setPoster after them.
        supply.register(setDream,       new SetEffectCreator(setDream),       R.drawable.prev_set_dream);
        supply.register(setPopArt,      new SetEffectCreator(setPopArt),      R.drawable.prev_set_pop_art);

        {
            // The six blocks below mirror the rules on the rewarded components, so a change to a
            // component's rule needs the matching set edited too.
            final RewardRule rule = new UploadRewardRule(1);
            supply.register(setSky, new SetEffectCreator(setSky), R.drawable.prev_set_sky, rule, R.string.reward_set_sky);
        }

        {
            final RewardRule rule = new UploadRewardRule(7);
            supply.register(setShadow, new SetEffectCreator(setShadow), R.drawable.prev_set_shadow, rule, R.string.reward_set_shadow);
        }

        {
            final RewardRule rule = new UploadRewardRule(3);
            supply.register(setToyCam, new SetEffectCreator(setToyCam), R.drawable.prev_set_toy_cam, rule, R.string.reward_set_toy_cam);
        }

        {
            final RewardRule rule = new UploadRewardRule(9);
            supply.register(setNightVision, new SetEffectCreator(setNightVision), R.drawable.prev_set_night_vision, rule, R.string.reward_set_night_vision);
        }

        {
            // setPostage's other component, filterRetro, is unrewarded, so this rule follows
            // frameStamp.
            final RewardRule rule = new UploadRewardRule(13);
            supply.register(setPostage, new SetEffectCreator(setPostage), R.drawable.prev_set_postage, rule, R.string.reward_set_postage);
        }

        {
            // The last registration; only sets registered above this point are reached by the
            // locking loop below.
            final RewardRule rule = new InviteFriendsRewardRule(5);
            supply.register(setPoster, new SetEffectCreator(setPoster), R.drawable.prev_set_poster, rule, R.string.reward_set_poster);
        }

        // Set all to system locked
        Iterator<EffectRecord> iter = supply.getReadOnlyCopy(EffectCategory.SETS).values().iterator();
        // The cast assumes every record in EffectCategory.SETS is a SetRecord. setSystemLocked is
        // called on the records obtained through getReadOnlyCopy, rewarded and unrewarded alike.
        while (iter.hasNext()) {
            ((SetRecord)iter.next()).setSystemLocked(true);
        }
    }
}
