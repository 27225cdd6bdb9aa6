/*
 * Holds the single billing object for the app and forwards store events to native code. Create
 * picks a platform subclass by index, builds it through its no-argument constructor and stores it,
 * so Instance can return it later. Subclasses run the product and purchase queries and report
 * results through the On* methods. Each of those methods queues the matching native call with
 * GameLoop.RunOnNextTick instead of calling it directly. The restored counter is shared with
 * subclasses: OnPurchased raises it and OnRestoreCompleted reports it.
 */
package com.seldera.gear;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Base billing class
 */
public abstract class Billing
{
    public static final int GOOGLE = 0;
    public static final int AMAZON = 1;

    private boolean restoreStarted = false;
    private boolean purchaseStarted = false;
    /**
     * Counts OnPurchased calls. It is package-visible so a subclass can reset it before a query,
     * as BillingAndroid.GetPurchasedProducts does.
     */
    int restored = 0;

    private static Billing instance = null;

    /**
     * Returns null until Create has succeeded.
     */
    public static Billing Instance()
    {
        return instance;
    }

    public static Billing Create(int billingType)
    {
        // Only a successful Create blocks later calls. A failed one leaves instance null, so
        // Create can be tried again.
        if(instance != null)
        {
            throw new RuntimeException("Already created!");
        }

        // name of platform subclass
        final String[] platform = {"Android", "Amazon"};
        // billingType indexes the platform array, so GOOGLE (0) yields
        // com.seldera.gear.BillingAndroid and AMAZON (1) yields com.seldera.gear.BillingAmazon.
        // Any other value throws ArrayIndexOutOfBoundsException, which is not caught here.
        String name = "com.seldera.gear.Billing" + platform[billingType];
        try
        {
            // create platform subclass by name
            Class<?> klass = Class.forName(name);
            Constructor<?> ctor = klass.getConstructor();
            Object object = ctor.newInstance();
            // An object whose class does not extend Billing is dropped, which leaves instance
            // null.
            if(object instanceof Billing)
            {
                instance = (Billing) object;
            }
        }
        catch(ClassNotFoundException e)
        {
            Log.w("Gear", e.getMessage());
        }
        catch(NoSuchMethodException e)
        {
            Log.w("Gear", e.getMessage());
        }
        catch(InstantiationException e)
        {
            Log.w("Gear", e.getMessage());
        }
        catch(IllegalAccessException e)
        {
            Log.w("Gear", e.getMessage());
        }
        catch(IllegalArgumentException e)
        {
            Log.w("Gear", e.getMessage());
        }
        catch(InvocationTargetException e)
        {
            // An exception thrown inside the subclass constructor arrives here wrapped. Like every
            // reflective failure above, it is only logged, and Create then returns null.
            Log.w("Gear", e.getMessage());
        }

        return instance;
    }

    /**
     * These activity lifecycle hooks do nothing by default, and subclasses override the ones they
     * need.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onDestroy() {}
    public void onResume() {}
    public void onPause() {}
    public void onActivityResult(int requestCode, int responseCode, Intent data) {}
    public Object GetInAppBillingService() {return null;}

    public abstract void GetProducts(Map<String, Boolean> skus);
    public abstract void GetPurchasedProducts();
    public abstract void Release();

    public interface Product
    {
        String Sku();
        String Title();
        String Description();
        String Price();
        int Type();
        boolean Purchase();
    }

    public interface PurchasedProduct
    {
        String Id();
        Product Product();
        void Finish();
    }

    public void OnReady()
    {
        // Queuing on the game loop runs the native callback on its next tick rather than on the
        // thread the store reported from.
        GameLoop.RunOnNextTick(new Runnable(){public void run(){nativeOnReady();}});
    }
    public void OnProductsUpdated(final Product[] products)
    {
        GameLoop.RunOnNextTick(new Runnable(){public void run(){nativeOnProductsUpdated(products);}});
    }
    public void OnPurchasedProductsUpdated(final PurchasedProduct[] products)
    {
        GameLoop.RunOnNextTick(new Runnable(){public void run(){nativeOnPurchasedProductsUpdated(products);}});
    }
    public void OnPurchased(final PurchasedProduct product)
    {
        restored++;
        GameLoop.RunOnNextTick(new Runnable(){public void run(){nativeOnPurchased(product);}});
    }
    public void OnRestoreCompleted()
    {
        // Copying the count now fixes the reported value. After three OnPurchased calls the native
        // side gets 3, even if more purchases arrive before the tick.
        final int r = restored;
        GameLoop.RunOnNextTick(new Runnable(){public void run(){nativeOnRestoreCompleted(r);}});
    }
    public void OnError(final String message)
    {
        GameLoop.RunOnNextTick(new Runnable(){public void run(){nativeOnError(message);}});
    }
    public void OnCanceled()
    {
        GameLoop.RunOnNextTick(new Runnable() { public void run() {nativeOnCanceled(); } });
    }

    private native void nativeOnReady();
    private native void nativeOnProductsUpdated(Product[] products);
    private native void nativeOnPurchasedProductsUpdated(PurchasedProduct[] products);
    private native void nativeOnPurchased(PurchasedProduct product);
    private native void nativeOnRestoreCompleted(int restored);
    private native void nativeOnError(String message);
    private native void nativeOnCanceled();

}
