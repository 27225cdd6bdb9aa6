/*
 * Turns offer data, from a live refresh or from cache, into listener callbacks for the current
 * offer, its expiry and the next offer. Every callback is queued through the ad system rather than
 * called directly. lastOfferType carries state between calls so that expiry is reported only when
 * a previously active offer disappears.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

@Keep
public class Offers extends Module
{
    
    public static final int OFFER_HALF_OF_GAME_COST = 1;
    /**
     * Deprecated alias with the same value 1 as OFFER_HALF_OF_GAME_COST.
     */
    @Deprecated
    public static final int OFFER_HALf_OF_GAME_COST = 1;
    public static final int OFFER_RESERVED = 2;
    public static final int OFFER_BUY_FOR_HALF_PRICE = 3;
    public static final int OFFER_SPECIAL_GAME = 4;
    public static final int OFFER_AMAZON_FULL_GAME_SALE = 5;
    public static final int OFFER_AMAZON_POINTS_FOR_FREE = 6;
    public static final int OFFER_AMAZON_CE_UPGRADE_FOR_FREE = 7;
    public static final int OFFER_COLLECTORS_EDITION_SALE = 8;
    public static final int OFFER_COLLECTORS_EDITION_UPGRADE_SALE = 9;
    public static final int OFFER_FULL_GAME_SALE = 10;
    public static final int OFFER_AMAZON_COLLECTORS_EDITION_UPGRADE_SALE = 11;
    public static final int OFFER_AMAZON_COLLECTORS_EDITION_SALE = 12;
    
    /**
     * OfferID from the previous refresh; lets Refresh report expiry once when an offer goes away.
     */
    private int lastOfferType = 0;
    
    @Nullable final IOffers listener;
    
    public @Keep interface IOffers
    {
        
        void OnOffersUpdate(
            final int offer,
            final int offerType,
            final int offerTime,
            @NonNull final String offerData);
        
        void OnOffersUpdateNext(final int offerType, final int offerTime);
        
        void OnOffersExpired();
        
    }
    
    @Keep
    public Offers(@NonNull final Communicator communicator,
        @Nullable final IOffers listener)
    {
        super(communicator, "Offers");
        
        this.listener = listener;
        
        PostInit();
    }
    
    /**
     * Reads the current and next offer, with 0 as the default for each. Trace: OfferID 3 fires
     * OnOffersUpdate; a later refresh with OfferID 0 fires OnOffersExpired and sets lastOfferType
     * to 0, so a third refresh with 0 fires nothing. The next offer is reported on its own
     * whenever NextOfferID is nonzero.
     */
    @Override
    public void Refresh(final int requestId, @NonNull final JSONObject data)
    {
        final int offer = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int offerType = Utils.OptIntFormJson(data, "OfferID", 0);
        final int offerTime = Utils.OptIntFormJson(data, "OfferTime", 0);
        final int nextOfferType = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int nextOfferTime = Utils.OptIntFormJson(data, "NextOfferTime", 0);
        
        if (offerType != 0)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override public void run()
                {
                    if (listener != null)
                        listener.OnOffersUpdate(
                            offer,
                            offerType,
                            offerTime,
                            data.optString("OfferData"));
                }
            });
        }
        else if (lastOfferType != 0)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.OnOffersExpired();
                }
            });
        }
        
        if (nextOfferType != 0)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override public void run()
                {
                    if (listener != null)
                        listener.OnOffersUpdateNext(
                            nextOfferType,
                            nextOfferTime);
                }
            });
        }
        
        // Updated after the callbacks are queued; they use captured locals, not this field.
        lastOfferType = offerType;
    }
    
    /**
     * Replays cached data with both times reduced by the whole minutes elapsed since savedOn, so
     * the times are treated as minutes. Example: OfferTime 90 saved 30.5 minutes ago gives du 30
     * and reports 60, while OfferTime 20 gives -10, sends no callback and sets lastOfferType to 0.
     * This path never sends an expiry callback, and OfferID 0 leaves lastOfferType unchanged.
     */
    @Override
    public void RefreshFromCache(
        @NonNull final JSONObject data,
        final long savedOn,
        final long savedUptime)
    {
        final int offer = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int offerType = Utils.OptIntFormJson(data, "OfferID", 0);
        final int _offerTime = Utils.OptIntFormJson(data, "OfferTime", 0);
        final int nextOfferType = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int _nextOfferTime = Utils.OptIntFormJson(data, "NextOfferTime", 0);
        
        // Minutes elapsed since the data was cached
        final int du =
            (int) ((System.currentTimeMillis() - savedOn) / 60000);
        
        if (offerType != 0)
        {
            final int offerTime = _offerTime - du;
            if (offerTime > 0)
            {
                lastOfferType = offerType;
                GetAdSystem().AddCallback(new Runnable()
                {
                    @Override public void run()
                    {
                        if (listener != null)
                            listener.OnOffersUpdate(
                                offer,
                                offerType,
                                offerTime,
                                data.optString("OfferData"));
                    }
                });
            }
            else
            {
                lastOfferType = 0;
            }
        }
        
        if (nextOfferType != 0)
        {
            final int nextOfferTime = _nextOfferTime - du;
            if (nextOfferTime > 0)
            {
                GetAdSystem().AddCallback(new Runnable()
                {
                    @Override public void run()
                    {
                        if (listener != null)
                            listener.OnOffersUpdateNext(
                                nextOfferType,
                                nextOfferTime);
                    }
                });
            }
        }
    }
    
}
