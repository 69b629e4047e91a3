/*
 * Keeps one process-wide shopping cart behind a lazily created singleton. Every access to the cart
 * list locks on the list itself. An offer counts as already in the cart when an entry's offer has
 * the same campaign email id, so adding it twice leaves one entry. Callers read a read-only view
 * and change the cart only through the add, remove and clear methods.
 */
package com.elravex.inzonata.ro.managers;

import com.elravex.inzonata.ro.model.OfferInfo;
import com.elravex.inzonata.ro.model.ShoppingItemInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ShoppingManager {
	
	public static final boolean SUPPORTS_MULTIPLE_ITEMS = false;
	
	private final List<ShoppingItemInfo> mShoppingCart;
	
	private ShoppingManager() {
		
		mShoppingCart = new ArrayList<ShoppingItemInfo>();
	}
	
	public static final ShoppingManager getInstance() {
		
		return SingletonHolder.INSTANCE;
	}
	
	public final List<ShoppingItemInfo> getShoppingCart() {
		
		// The returned view is read-only but backed by the live list, so later adds and removes
		// show through it.
		synchronized(mShoppingCart) {
			
			return Collections.unmodifiableList(mShoppingCart);
		}
	}
	
	public final void clearShoppingCart() {
		
		synchronized(mShoppingCart) {
			
			mShoppingCart.clear();
		}
	}
	
	public final boolean isAddedToCart(final ShoppingItemInfo shoppingItemInfo) {
		
		return isAddedToCart(shoppingItemInfo.getOfferInfo());
	}
	
	public final boolean isAddedToCart(final OfferInfo offerInfo) {
		
		synchronized(mShoppingCart) {
			
			for (ShoppingItemInfo shoppingItemInfo : mShoppingCart) {
				
				if (shoppingItemInfo.getOfferInfo().getCampaignEmailId() == offerInfo.getCampaignEmailId()) {
					
					return true;
				}
			}
			
			return false;
		}
	}
	
	public final void addToCart(final OfferInfo offerInfo) {
		
		addToCart(new ShoppingItemInfo(offerInfo));
	}
	
	public final void addToCart(final ShoppingItemInfo shoppingItemInfo) {
		
		// The check and the add share one lock, and the nested lock in isAddedToCart is reentrant,
		// so two threads cannot both add the same offer.
		synchronized(mShoppingCart) {
			
			if (!isAddedToCart(shoppingItemInfo)) {
				
				mShoppingCart.add(shoppingItemInfo);
			}
		}
	}
	
	public final boolean removeFromCart(final int index) {
		
		synchronized(mShoppingCart) {
		
			// An out-of-range index returns false instead of throwing; for example, index 3 on a
			// 3-item cart.
			if (index < 0 || index >= mShoppingCart.size()) {
				
				return false;
			}
			
			mShoppingCart.remove(index);
			
			return true;
		}
	}
	
	public final boolean removeFromCart(final OfferInfo offerInfo) {
		
		synchronized(mShoppingCart) {
			
			// Removing through the iterator avoids a ConcurrentModificationException; only the
			// first match goes, which is enough since addToCart never stores two entries with the
			// same id.
			final Iterator<ShoppingItemInfo> shoppingCartIterator = mShoppingCart.iterator();
			ShoppingItemInfo shoppingItemInfo;
			while (shoppingCartIterator.hasNext()) {
				
				shoppingItemInfo = shoppingCartIterator.next();
				if (shoppingItemInfo.getOfferInfo().getCampaignEmailId() == offerInfo.getCampaignEmailId()) {
					
					shoppingCartIterator.remove();
					
					return true;
				}
			}
			
			return false;
		
		}
	}
	
	public final boolean removeFromCart(final ShoppingItemInfo shoppingItemInfo) {
		
		synchronized(mShoppingCart) {
			
			// Matches by ShoppingItemInfo.equals, not by campaign email id like the other
			// overloads.
			return mShoppingCart.remove(shoppingItemInfo);
		}
	}
	
	private static final class SingletonHolder {
		
		private static final ShoppingManager INSTANCE = new ShoppingManager();
	}
}
