/*
 * Keeps the market's local listings in memory, newest first, and writes the whole list through
 * TradeStorage after each change. Every public operation that touches the list is synchronized on
 * the repository. Create, buy, remove and claim follow one pattern: check moderation, feature
 * flags, cooldowns and limits, change the list, persist, and then move the item or Pokémon,
 * undoing the list change when saving or delivery fails. Credit listings keep their asset in an
 * external escrow reached through the StellarCrates bridge; each call is awaited with a configured
 * timeout and reconciled by the escrow's state. Ids starting with "xg-" and cross-managed listings
 * go to the cross-server service.
 */
package dev.frogs.stellargts.service;

import com.google.gson.JsonParser;

import dev.frogs.stellargts.admin.AdminService;
import dev.frogs.stellargts.commerce.AuctionRecord;
import dev.frogs.stellargts.commerce.CommerceService;
import dev.frogs.stellargts.config.GtsConfigManager;
import dev.frogs.stellargts.config.GtsServerConfig;
import dev.frogs.stellargts.integration.PixelmonBridge;
import dev.frogs.stellargts.integration.StellarCratesBridge;
import dev.frogs.stellargts.integration.StellarTcgBridge;
import dev.frogs.stellargts.listing.SellOptionSummary;
import dev.frogs.stellargts.listing.TradeListing;
import dev.frogs.stellargts.listing.TradeType;
import dev.frogs.stellargts.storage.ItemStackJson;
import dev.frogs.stellargts.storage.NbtStorageCodec;
import dev.frogs.stellargts.storage.TradeStorage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * All result records report failure through a message key and never throw for ordinary refusals,
 * so callers branch on success() and show messageKey.
 */
public final class TradeRepository {
    /**
     * listings is kept sorted by createdAtEpochSeconds descending (load, reAdd and add(0, …)
     * preserve this). inFlightListings holds lower-cased ids of buys and removals in progress.
     * cooldowns maps a player to action name to the millisecond time of the last accepted attempt.
     * random supplies the short suffix used by nextId.
     */
    private final MinecraftServer server; private final TradeStorage storage; private final List<TradeListing> listings = new ArrayList<>(); private final SecureRandom random = new SecureRandom(); private final Set<String> inFlightListings = new HashSet<>(); private final Map<UUID,Map<String,Long>> cooldowns = new HashMap<>();
    /**
     * Only stores the collaborators; the list stays empty until load() is called.
     */
    public TradeRepository(MinecraftServer server,TradeStorage storage){this.server=server;this.storage=storage;}
    /**
     * Clears and refills the list, then sorts it newest first before sanitizing, which decides
     * which duplicate survives. Both cleanup passes run only when security and scanListingsOnLoad
     * are on, and the list is written back only when at least one listing was dropped. Example:
     * two stored copies of id "a1" with created times 200 and 100 leave only the one at 200.
     */
    public synchronized void load(){listings.clear();listings.addAll(storage.load(server));listings.sort(Comparator.comparingLong(TradeListing::createdAtEpochSeconds).reversed());GtsServerConfig config=GtsConfigManager.config();if(config.securityEnabled&&config.scanListingsOnLoad){int removed=sanitizeLoadedListings(config);removed+=reconcileLoadedCreditListings(config);if(removed>0){TradeAuditLog.record("LOAD_SANITIZE",null,null,"removed="+removed);persist("load-sanitize",null,null);}}}
    /**
     * byId sends "xg-" ids to the cross-server service when there is one and otherwise looks them
     * up locally, matching ids without regard to case; a null id finds nothing. discardTransferred
     * puts the listing back (at the end, unsorted) and rethrows if the save fails. restoreAuction
     * ignores ids already present and rebuilds a listing from the record: the starting value is
     * divided by 100 (1250 becomes 12.5), the creation time is now, Pokémon records get empty
     * details, and a save failure propagates.
     */
    public synchronized void save(){storage.save(server,listings);} public synchronized Optional<TradeListing> byId(String id){if(id!=null&&id.startsWith("xg-")&&GtsServices.crossServer()!=null)return Optional.ofNullable(GtsServices.crossServer().byId(id));return localById(id);} public synchronized Optional<TradeListing> localById(String id){return listings.stream().filter(l->l.id().equalsIgnoreCase(id)).findFirst();} public synchronized void discardTransferred(String localId){TradeListing listing=localById(localId).orElse(null);if(listing==null)return;listings.remove(listing);try{save();}catch(RuntimeException exception){listings.add(listing);throw exception;}} public synchronized List<TradeListing> localListings(){return List.copyOf(listings);} public synchronized void restoreAuction(AuctionRecord a){if(localById(a.id).isPresent())return;TradeListing l=new TradeListing(a.id,UUID.fromString(a.seller),a.sellerName,TradeType.valueOf(a.type),ItemStackJson.decode(server,JsonParser.parseString(a.stackJson)),a.title,a.type.equals("POKEMON")?"":TradeListing.itemDetails(ItemStackJson.decode(server,JsonParser.parseString(a.stackJson))),NbtStorageCodec.decode(a.pokemonNbt),a.starting/100.0,Instant.now().getEpochSecond(),a.originalEnd);listings.add(l);save();}
    /**
     * Without a commerce service a listing is available when it has not expired; with one, the
     * commerce service decides, which can differ for auctions.
     */
    private boolean available(TradeListing listing){return GtsServices.commerce()==null?!listing.expired():GtsServices.commerce().visible(listing);} private boolean crossManaged(TradeListing listing){return GtsServices.crossServer()!=null&&GtsServices.crossServer().manages(listing.id());}
    /**
     * Decides whether a listing coming from another server may be accepted here. The market and
     * buying must be on, and the price must be finite and between 0 and maxPrice inclusive. Credit
     * listings are always refused, as are "xg-" listings whose stack is a TCG collectible. Pokémon
     * defer to the Pixelmon bridge under the Pokémon flag; items need the item flag, a non-empty
     * stack and no blacklist match.
     */
    public synchronized boolean crossReceiveAllowed(TradeListing listing){GtsServerConfig config=GtsConfigManager.config();if(!config.marketEnabled||!config.buyingEnabled||!Double.isFinite(listing.price())||listing.price()<0||listing.price()>config.maxPrice)return false;if(listing.credit())return false;if(listing.id().startsWith("xg-")&&StellarTcgBridge.collectible(listing.stack()))return false;if(listing.pokemon())return config.pokemonListingsEnabled&&PixelmonBridge.crossReceiveAllowed(listing.pokemonTag(),server.registryAccess());return config.itemListingsEnabled&&!listing.stack().isEmpty()&&!itemBlacklisted(config,listing.stack(),BuiltInRegistries.ITEM.getKey(listing.stack().getItem()).toString());}
    /**
     * visible returns an empty list when the caller's fixed seller and a seller named in the query
     * differ; otherwise either one narrows the results. Text matches title, seller name or id as a
     * case-insensitive substring. Local listings skip cross-managed ones, because the cross-server
     * results appended afterwards supply those, and then the merged list is sorted newest first
     * again. activeListings counts only available listings. listingLimit is not synchronized and
     * throws when the limit store has not been set up.
     */
    public synchronized List<TradeListing> visible(String query,UUID onlySeller){SellerSearch scope=SellerSearch.parse(query);UUID requestedSeller=scope.seller();if(onlySeller!=null&&requestedSeller!=null&&!onlySeller.equals(requestedSeller))return List.of();UUID selectedSeller=onlySeller!=null?onlySeller:requestedSeller;String normalized=scope.text().toLowerCase(java.util.Locale.ROOT);List<TradeListing> result=new ArrayList<>(listings.stream().filter(l->!crossManaged(l)).filter(AdminService::visible).filter(this::available).filter(l->selectedSeller==null||l.sellerId().equals(selectedSeller)).filter(l->normalized.isBlank()||l.title().toLowerCase(java.util.Locale.ROOT).contains(normalized)||l.sellerName().toLowerCase(java.util.Locale.ROOT).contains(normalized)||l.id().toLowerCase(java.util.Locale.ROOT).contains(normalized)).sorted(Comparator.comparingLong(TradeListing::createdAtEpochSeconds).reversed()).toList());if(GtsServices.crossServer()!=null)result.addAll(GtsServices.crossServer().visible(scope.text(),selectedSeller));return result.stream().sorted(Comparator.comparingLong(TradeListing::createdAtEpochSeconds).reversed()).toList();} public synchronized int activeListings(UUID seller){int c=0;for(TradeListing l:listings)if(available(l)&&l.sellerId().equals(seller))c++;return c;} public int listingLimit(UUID seller){GtsServerConfig c=GtsConfigManager.config();ListingLimitStore limits=GtsServices.listingLimits();if(limits==null)throw new IllegalStateException("Player listing allowances are not initialized");return limits.limit(seller,c.maxListingsPerUser,c.playerListingLimitsEnabled);}
    /**
     * Fixed-price form of the item listing; it passes auction=false.
     */
    public synchronized CreateResult createItemListing(ServerPlayer seller,double price,int seconds){return createItemListing(seller,price,seconds,false);}
    /**
     * Checks run in order, and rateLimited records the attempt time as soon as it passes, so a
     * later refusal such as an empty hand still starts the cooldown. The held stack is copied
     * before the hand is cleared; auctions get "auc-" plus a UUID, others nextId. Cross escrow is
     * tried only for fixed-price, non-collectible items. If the save fails without escrow, the
     * list entry is removed, the copy goes back into the hand and the TCG reservation is released;
     * with escrow begun the result is "cross-held" and the entry stays. A finishEscrow failure
     * also reports "cross-held" after a successful save.
     */
    public synchronized CreateResult createItemListing(ServerPlayer seller,double price,int seconds,boolean auction){if(!AdminService.block(seller,"sell").isEmpty())return CreateResult.fail("moderation-restricted");GtsServerConfig config=GtsConfigManager.config();if(!config.marketEnabled||!config.sellingEnabled||!config.itemListingsEnabled)return CreateResult.fail("feature-disabled");if(rateLimited(seller,"create",config.listingCooldownMs))return CreateResult.fail("rate-limited");ItemStack held=seller.getItemInHand(InteractionHand.MAIN_HAND);if(held.isEmpty())return CreateResult.fail("empty-hand");String itemId=BuiltInRegistries.ITEM.getKey(held.getItem()).toString();if(itemBlacklisted(config,held,itemId))return CreateResult.fail("blacklisted-item");if(activeListings(seller.getUUID())>=listingLimit(seller.getUUID()))return CreateResult.fail("too-many-listings");if(!validPrice(price,config.minItemPrice,config.maxPrice))return CreateResult.fail("invalid-price");if(seconds<config.minTradeDurationSeconds||seconds>config.maxTradeDurationSeconds)return CreateResult.fail("invalid-duration");String fingerprint=fingerprintItem(held);if(tooManyIdenticalListings(config,seller.getUUID(),fingerprint)){TradeAuditLog.record("DUPLICATE_ITEM_BLOCKED",seller,null,"fingerprint="+fingerprint);return CreateResult.fail("duplicate-listing");}ItemStack listed=held.copy();TradeListing listing=TradeListing.item(auction?"auc-"+UUID.randomUUID():nextId(),seller.getUUID(),seller.getScoreboardName(),listed,price,seconds);try{StellarTcgBridge.reserve(seller,listing);}catch(RuntimeException exception){StellarTcgBridge.release(listing);return CreateResult.fail("tcg-collectible-invalid");}try{if(auction)GtsServices.commerce().prepareCreation(seller,listing);}catch(RuntimeException exception){StellarTcgBridge.release(listing);throw exception;}boolean cross=false;try{if(!auction&&!StellarTcgBridge.collectible(listed)&&GtsServices.crossServer()!=null)cross=GtsServices.crossServer().beginEscrow(seller,listing);}catch(RuntimeException exception){return CreateResult.fail("cross-unavailable");}seller.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);listings.add(0,listing);if(!persist("create-item",seller,listing)){if(cross)return CreateResult.fail("cross-held");listings.remove(listing);seller.setItemInHand(InteractionHand.MAIN_HAND,listed);StellarTcgBridge.release(listing);return CreateResult.fail("storage-error");}if(cross)try{GtsServices.crossServer().finishEscrow(seller,listing.id());}catch(RuntimeException exception){return CreateResult.fail("cross-held");}TradeAuditLog.record("CREATE_ITEM",seller,listing,"price="+price+",seconds="+seconds);return CreateResult.ok(listing);}
    /**
     * Fixed-price form of the Pokémon listing; it passes auction=false.
     */
    public synchronized CreateResult createPokemonListing(ServerPlayer seller,int slot,double price,int seconds){return createPokemonListing(seller,slot,price,seconds,false);}
    /**
     * The slot is first inspected without removal, so limits, duplicates, auction preparation and
     * cross escrow are checked before the Pokémon leaves the party. After takePokemon the
     * fingerprint is computed again from the tag actually taken, because the slot may hold a
     * different Pokémon by then; on a match the Pokémon is given back and any escrow is aborted. A
     * failed save hands the Pokémon back unless cross escrow was begun, in which case "cross-held"
     * is returned and the entry stays.
     */
    public synchronized CreateResult createPokemonListing(ServerPlayer seller,int slot,double price,int seconds,boolean auction){if(!AdminService.block(seller,"sell").isEmpty())return CreateResult.fail("moderation-restricted");GtsServerConfig config=GtsConfigManager.config();if(!config.marketEnabled||!config.sellingEnabled||!config.pokemonListingsEnabled)return CreateResult.fail("feature-disabled");if(rateLimited(seller,"create",config.listingCooldownMs))return CreateResult.fail("rate-limited");if(activeListings(seller.getUUID())>=listingLimit(seller.getUUID()))return CreateResult.fail("too-many-listings");if(!validPrice(price,config.minPokemonPrice,config.maxPrice))return CreateResult.fail("invalid-price");if(seconds<config.minTradeDurationSeconds||seconds>config.maxTradeDurationSeconds)return CreateResult.fail("invalid-duration");String listingId=auction?"auc-"+UUID.randomUUID():nextId();PixelmonBridge.PokemonTakeResult inspected=PixelmonBridge.inspectPokemon(seller,slot);if(!inspected.success())return CreateResult.fail(inspected.messageKey());TradeListing intended=TradeListing.pokemon(listingId,seller.getUUID(),seller.getScoreboardName(),inspected.icon(),inspected.title(),inspected.details(),inspected.tag(),price,seconds);if(tooManyIdenticalListings(config,seller.getUUID(),fingerprintPokemon(inspected.tag())))return CreateResult.fail("duplicate-listing");if(auction)GtsServices.commerce().prepareCreation(seller,intended);boolean cross=false;try{if(!auction&&GtsServices.crossServer()!=null)cross=GtsServices.crossServer().beginEscrow(seller,intended);}catch(RuntimeException exception){return CreateResult.fail("cross-unavailable");}PixelmonBridge.PokemonTakeResult taken=PixelmonBridge.takePokemon(seller,slot);if(!taken.success()){if(cross)GtsServices.crossServer().abortEscrow(listingId);return CreateResult.fail(taken.messageKey());}String fingerprint=fingerprintPokemon(taken.tag());if(tooManyIdenticalListings(config,seller.getUUID(),fingerprint)){PixelmonBridge.givePokemon(seller,taken.tag());if(cross)GtsServices.crossServer().abortEscrow(listingId);TradeAuditLog.record("DUPLICATE_POKEMON_BLOCKED",seller,null,"fingerprint="+fingerprint);return CreateResult.fail("duplicate-listing");}TradeListing listing=TradeListing.pokemon(listingId,seller.getUUID(),seller.getScoreboardName(),taken.icon(),taken.title(),taken.details(),taken.tag(),price,seconds);listings.add(0,listing);if(!persist("create-pokemon",seller,listing)){if(cross)return CreateResult.fail("cross-held");listings.remove(listing);PixelmonBridge.givePokemon(seller,taken.tag());return CreateResult.fail("storage-error");}if(cross)try{GtsServices.crossServer().finishEscrow(seller,listing.id());}catch(RuntimeException exception){return CreateResult.fail("cross-held");}TradeAuditLog.record("CREATE_POKEMON",seller,listing,"slot="+slot+",price="+price+",seconds="+seconds);return CreateResult.ok(listing);}
    /**
     * The credit id must look like namespace:path in lower case, and the amount must be between 1
     * and maxCreditsPerListing. The seller's credits are fetched and the first entry with that id
     * and at least that many available is used. The listing is saved before the escrow exists, so
     * a crash leaves an entry that load reconciliation drops as unbacked. Expiry is sent in
     * milliseconds. If creation fails, the escrow is queried: a matching one counts as success,
     * none rolls back, a mismatched one keeps the entry and reports an escrow error, and a failed
     * query reports the purchase as pending.
     */
    public synchronized CreateResult createCreditListing(ServerPlayer seller,String creditId,long amount,double price,int seconds){if(!AdminService.block(seller,"sell").isEmpty())return CreateResult.fail("moderation-restricted");GtsServerConfig config=GtsConfigManager.config();if(!config.marketEnabled||!config.sellingEnabled||!config.stellarCratesListingsEnabled)return CreateResult.fail("feature-disabled");if(!config.bankEnabled)return CreateResult.fail("credit-bank-required");if(!GtsServices.stellarCrates().available())return CreateResult.fail("stellar-crates-unavailable");if(rateLimited(seller,"create",config.listingCooldownMs))return CreateResult.fail("rate-limited");if(activeListings(seller.getUUID())>=listingLimit(seller.getUUID()))return CreateResult.fail("too-many-listings");if(creditId==null||!creditId.matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,95}")||amount<=0||amount>config.maxCreditsPerListing)return CreateResult.fail("invalid-credit-amount");if(!validPrice(price,config.minCreditPrice,config.maxPrice))return CreateResult.fail("invalid-price");if(seconds<config.minTradeDurationSeconds||seconds>config.maxTradeDurationSeconds)return CreateResult.fail("invalid-duration");StellarCratesBridge.Credit credit;try{credit=await(GtsServices.stellarCrates().credits(seller.getUUID())).stream().filter(candidate->candidate.id().equals(creditId)&&candidate.available()>=amount).findFirst().orElse(null);}catch(Exception exception){TradeAuditLog.record("CREDIT_LOOKUP_FAILED",seller,null,safeError(exception));return CreateResult.fail("stellar-crates-unavailable");}if(credit==null)return CreateResult.fail("not-enough-credits");ItemStack icon=creditIcon(credit.iconId());TradeListing listing=TradeListing.credit(nextId(),seller.getUUID(),seller.getScoreboardName(),icon,amount+"x "+credit.displayName(),credit.id(),amount,price,seconds);listings.add(0,listing);if(!persist("create-credit-pending-escrow",seller,listing)){listings.remove(listing);return CreateResult.fail("storage-error");}try{await(GtsServices.stellarCrates().create(listing.id(),seller.getUUID(),seller.getScoreboardName(),credit.id(),amount,listing.expiresAtEpochSeconds()*1000L,actor(seller)));}catch(Exception exception){try{Optional<StellarCratesBridge.Escrow> committed=await(GtsServices.stellarCrates().escrow(listing.id()));if(committed.isPresent()&&committed.get().sellerId().equals(seller.getUUID())&&committed.get().creditId().equals(credit.id())&&committed.get().amount()==amount){TradeAuditLog.record("CREATE_CREDIT_RECOVERED",seller,listing,"create response failed but authoritative escrow exists");return CreateResult.ok(listing);}if(committed.isEmpty()){listings.remove(listing);persist("create-credit-rollback",seller,listing);}}catch(Exception reconciliationFailure){TradeAuditLog.record("CREATE_CREDIT_AMBIGUOUS",seller,listing,"manual-review-required,"+safeError(reconciliationFailure));return CreateResult.fail("credit-purchase-pending");}TradeAuditLog.record("CREATE_CREDIT_ESCROW_FAILED",seller,listing,safeError(exception));return CreateResult.fail(isInsufficientCredits(exception)?"not-enough-credits":"credit-escrow-error");}TradeAuditLog.record("CREATE_CREDIT",seller,listing,"asset="+credit.id()+",amount="+amount+",price="+price);return CreateResult.ok(listing);}
    /**
     * One purchase path for fixed-price items and Pokémon, with credits handed to buyCredit while
     * the id lock is held. The transaction lock refuses a second concurrent buy or remove of the
     * same id. Listings failing validListing may be quarantined. The listing is delisted and saved
     * before the buyer is charged, so a failed withdrawal or delivery puts it back with reAdd. A
     * refund after failed delivery happens only when refundOnDeliveryFailure is set. Delivery
     * tries the TCG vault first, then the inventory.
     */
    public synchronized PurchaseResult buy(ServerPlayer buyer,String id){if(!AdminService.block(buyer,"buy").isEmpty())return PurchaseResult.fail("moderation-restricted",null);if(AdminService.held(id))return PurchaseResult.fail("moderation-held",null);GtsServerConfig config=GtsConfigManager.config();if(!config.marketEnabled||!config.buyingEnabled)return PurchaseResult.fail("feature-disabled",null);if(rateLimited(buyer,"buy",config.purchaseCooldownMs))return PurchaseResult.fail("rate-limited",null);if(!beginListingTransaction(config,id))return PurchaseResult.fail("transaction-locked",null);try{Optional<TradeListing> optional=byId(id);if(optional.isEmpty())return PurchaseResult.fail("not-found",null);TradeListing listing=optional.get();if(CommerceService.auction(listing))return PurchaseResult.fail("auction-requires-bid",listing);if(listing.id().startsWith("xg-")||crossManaged(listing))return PurchaseResult.fail("cross-unavailable",listing);if(listing.expired())return PurchaseResult.fail("not-found",listing);if(!config.allowOwnPurchase&&listing.sellerId().equals(buyer.getUUID()))return PurchaseResult.fail("own-purchase",listing);if(!validListing(config,listing)){quarantineIfConfigured(config,listing,buyer);return PurchaseResult.fail("security-invalid-listing",listing);} if(listing.credit())return buyCredit(buyer,listing,config); if(listing.pokemon()&&!PixelmonBridge.canReceivePokemon(buyer))return PurchaseResult.fail("pokemon-storage-full",listing);if(!listing.pokemon()&&!config.dropItemsWhenInventoryFull&&buyer.getInventory().getFreeSlot()<0&&!StellarTcgBridge.vaultPreferred(buyer,listing))return PurchaseResult.fail("inventory-full",listing);try{StellarTcgBridge.reserve(null,listing);StellarTcgBridge.prepare(listing,buyer.getUUID(),listing.price(),"fixed");}catch(RuntimeException exception){return PurchaseResult.fail("tcg-collectible-invalid",listing);}listings.remove(listing);if(!persist("buy-delist",buyer,listing)){reAdd(listing);StellarTcgBridge.phase(listing,"VOID");return PurchaseResult.fail("storage-error",listing);}if(!GtsServices.economy().withdraw(buyer,listing.price())){reAdd(listing);persist("buy-readd-no-money",buyer,listing);StellarTcgBridge.phase(listing,"VOID");return PurchaseResult.fail("not-enough-money",listing);}if(listing.pokemon()){boolean delivered=PixelmonBridge.givePokemon(buyer,listing.pokemonTag());if(!delivered){if(config.refundOnDeliveryFailure)GtsServices.economy().deposit(buyer.getUUID(),buyer.getScoreboardName(),listing.price());reAdd(listing);persist("buy-readd-delivery-failed",buyer,listing);TradeAuditLog.record("DELIVERY_FAILED",buyer,listing,"pokemon");return PurchaseResult.fail("pokemon-storage-full",listing);}}else{boolean delivered;try{delivered=StellarTcgBridge.deliverVault(buyer,listing)||giveOrDrop(buyer,listing.stack(),config.dropItemsWhenInventoryFull);}catch(RuntimeException vaultFailure){delivered=false;TradeAuditLog.record("TCG_VAULT_REFUSED",buyer,listing,"delivery failed; transaction rolled back");}if(!delivered){if(config.refundOnDeliveryFailure)GtsServices.economy().deposit(buyer.getUUID(),buyer.getScoreboardName(),listing.price());reAdd(listing);persist("buy-readd-inventory-full",buyer,listing);StellarTcgBridge.phase(listing,"VOID");TradeAuditLog.record("DELIVERY_FAILED",buyer,listing,"inventory-full");return PurchaseResult.fail("inventory-full",listing);}}
            // For TCG collectibles the buyer's player data is saved before the phase becomes
            // DELIVERED.
            if(StellarTcgBridge.collectible(listing.stack())){server.getPlayerList().save(buyer);StellarTcgBridge.phase(listing,"DELIVERED");}
            // The seller receives the price times taxSellerMultiplier when tax is on; for example,
            // 200 at 0.9 pays 180. An offline seller is paid into the bank only when both bank
            // options are on and a bank service exists; otherwise the economy deposit is used even
            // when the seller is offline. The finally block frees the id lock on every return,
            // including early failures.
            double sellerAmount=config.enableTax?listing.price()*config.taxSellerMultiplier:listing.price();boolean sellerBanked=false;ServerPlayer seller=server.getPlayerList().getPlayer(listing.sellerId());if(config.bankEnabled&&config.bankOfflineSaleDeposits&&seller==null&&GtsServices.bank()!=null){GtsServices.bank().deposit(listing.sellerId(),listing.sellerName(),sellerAmount);sellerBanked=true;}else GtsServices.economy().deposit(listing.sellerId(),listing.sellerName(),sellerAmount);StellarTcgBridge.phase(listing,"CONFIRMED");TradeAuditLog.record("BUY",buyer,listing,"sellerAmount="+sellerAmount+",banked="+sellerBanked);return PurchaseResult.ok(listing,sellerAmount,sellerBanked);}finally{endListingTransaction(id);}}
    /**
     * Only the first id match, compared without case, is handled; a non-admin who is not the
     * seller falls through to "not-found". An admin removing someone else's listing is refused
     * unless adminRemovalReturnsToActor is set, because the asset goes to the actor. Credit
     * listings can only be removed by their seller: the escrow is cancelled before the list
     * changes. For items and Pokémon, capacity is checked first, the list change is saved, and the
     * asset is then returned, with the listing put back if the return fails.
     */
    public synchronized RemoveResult remove(ServerPlayer actor,String id,boolean admin){if(AdminService.held(id))return RemoveResult.fail("moderation-held",null);GtsServerConfig config=GtsConfigManager.config();if(!config.marketEnabled||!config.removingEnabled)return RemoveResult.fail("feature-disabled",null);if(rateLimited(actor,"remove",config.removeCooldownMs))return RemoveResult.fail("rate-limited",null);if(!beginListingTransaction(config,id))return RemoveResult.fail("transaction-locked",null);try{Iterator<TradeListing> iterator=listings.iterator();while(iterator.hasNext()){TradeListing listing=iterator.next();if(!listing.id().equalsIgnoreCase(id))continue;if(admin||listing.sellerId().equals(actor.getUUID())){if(CommerceService.auction(listing))return RemoveResult.fail("auction-requires-cancel",listing);if(crossManaged(listing))return RemoveResult.fail("cross-unavailable",listing);if(admin&&!listing.sellerId().equals(actor.getUUID())&&!config.adminRemovalReturnsToActor){TradeAuditLog.record("ADMIN_REMOVE_FOREIGN_BLOCKED",actor,listing,"");return RemoveResult.fail("admin-removal-foreign",listing);}if(listing.credit()){if(!listing.sellerId().equals(actor.getUUID()))return RemoveResult.fail("admin-removal-foreign",listing);try{await(GtsServices.stellarCrates().cancel(listing.id(),listing.sellerId(),actor(actor),"Seller removed StellarGTS listing"));}catch(Exception exception){TradeAuditLog.record("REMOVE_CREDIT_ESCROW_FAILED",actor,listing,safeError(exception));return RemoveResult.fail("credit-escrow-error",listing);}iterator.remove();if(!persist("remove-credit",actor,listing)){reAdd(listing);return RemoveResult.fail("storage-error",listing);}TradeAuditLog.record("REMOVE_CREDIT",actor,listing,"escrow returned exactly once");return RemoveResult.ok(listing);}if(listing.pokemon()&&!PixelmonBridge.canReceivePokemon(actor))return RemoveResult.fail("pokemon-storage-full",listing);if(!listing.pokemon()&&!config.dropItemsWhenInventoryFull&&actor.getInventory().getFreeSlot()<0)return RemoveResult.fail("inventory-full",listing);iterator.remove();if(!persist("remove-delist",actor,listing)){reAdd(listing);return RemoveResult.fail("storage-error",listing);}boolean returned=listing.pokemon()?PixelmonBridge.givePokemon(actor,listing.pokemonTag()):giveOrDrop(actor,listing.stack(),config.dropItemsWhenInventoryFull);if(!returned){reAdd(listing);persist("remove-readd-return-failed",actor,listing);return RemoveResult.fail(listing.pokemon()?"pokemon-storage-full":"inventory-full",listing);}StellarTcgBridge.release(listing);TradeAuditLog.record(admin?"ADMIN_REMOVE":"REMOVE",actor,listing,"admin="+admin);return RemoveResult.ok(listing);}}return RemoveResult.fail("not-found",null);}finally{endListingTransaction(id);}}
    /**
     * Walks the list by index, advancing i only when an entry is kept, since remove(i) shifts the
     * next entry into place. Only the caller's expired listings are taken, skipping held ones.
     */
    public synchronized int claimExpired(ServerPlayer seller){GtsServerConfig config=GtsConfigManager.config();if(!config.marketEnabled||!config.claimExpiredEnabled)return 0;int claimed=0;for(int i=0;i<listings.size();){TradeListing listing=listings.get(i);if(!listing.expired()||!listing.sellerId().equals(seller.getUUID())){i++;continue;} if(AdminService.held(listing.id())){i++;continue;}
            // Auctions and cross-managed listings are left to their own services. A credit escrow
            // is cancelled before removal; if saving then fails, the entry goes back at the same
            // index and is counted as not claimed. Items and Pokémon are returned only when
            // returnExpiredToSeller is set or the stack is a TCG collectible; otherwise the
            // listing is dropped and asset_returned reports "No". A Pokémon return needs free
            // storage first.
            if(CommerceService.auction(listing)){i++;continue;}if(crossManaged(listing)){i++;continue;}if(listing.credit()){try{await(GtsServices.stellarCrates().cancel(listing.id(),listing.sellerId(),actor(seller),"Expired StellarGTS listing claimed"));listings.remove(i);if(!persist("claim-credit",seller,listing)){listings.add(i,listing);i++;continue;}claimed++;TradeAuditLog.record("CLAIM_EXPIRED_CREDIT",seller,listing,"escrow returned");GtsServices.webhooks().publish("expired",listing,seller,Map.of("expiry_action","Claimed","asset_returned","Yes"));continue;}catch(Exception exception){TradeAuditLog.record("CLAIM_CREDIT_FAILED",seller,listing,safeError(exception));i++;continue;}}listings.remove(i);if(!persist("claim-delist",seller,listing)){listings.add(i,listing);i++;continue;} boolean returned=true;boolean returnAsset=config.returnExpiredToSeller||StellarTcgBridge.collectible(listing.stack());if(returnAsset)returned=listing.pokemon()?(PixelmonBridge.canReceivePokemon(seller)&&PixelmonBridge.givePokemon(seller,listing.pokemonTag())):giveOrDrop(seller,listing.stack(),config.dropItemsWhenInventoryFull);if(!returned){listings.add(i,listing);persist("claim-readd-return-failed",seller,listing);i++;continue;}StellarTcgBridge.release(listing);claimed++;TradeAuditLog.record("CLAIM_EXPIRED",seller,listing,"returned="+returnAsset);
            // One "expired" webhook per claimed listing; the return value counts only listings
            // actually removed and saved.
            GtsServices.webhooks().publish("expired",listing,seller,Map.of("expiry_action","Claimed","asset_returned",returnAsset?"Yes":"No"));}return claimed;}
    /**
     * Deletes every expired listing that no other rule protects, with no seller involved; the
     * index loop works as in claimExpired.
     */
    public synchronized int purgeExpired(){int purged=0;for(int i=0;i<listings.size();){TradeListing listing=listings.get(i);if(!listing.expired()){i++;continue;} if(AdminService.held(listing.id())){i++;continue;}
            // TCG collectibles are never purged, so they stay until their seller claims them.
            // Credit escrows are cancelled under the "system/expiry" actor before removal; a
            // cancel failure keeps the listing for a later pass. Items and Pokémon are dropped
            // without being returned.
            if(CommerceService.auction(listing)){i++;continue;}if(crossManaged(listing)){i++;continue;}if(StellarTcgBridge.collectible(listing.stack())){i++;continue;}if(listing.credit()){try{await(GtsServices.stellarCrates().cancel(listing.id(),listing.sellerId(),"system/expiry","Expired StellarGTS listing cleanup"));}catch(Exception exception){TradeAuditLog.record("PURGE_CREDIT_FAILED",null,listing,safeError(exception));i++;continue;}}listings.remove(i);purged++;
            // The list is written once after all removals; a failed write is only recorded by
            // persist, and the count is still returned.
            GtsServices.webhooks().publish("expired",listing,null,Map.of("expiry_action","Purged","asset_returned","No"));}if(purged>0){persist("purge-expired",null,null);TradeAuditLog.record("PURGE_EXPIRED",null,null,"purged="+purged);}return purged;}
    /**
     * Purging runs only when expired assets are not owed back to sellers, so with
     * returnExpiredToSeller on, expired listings wait for claimExpired.
     */
    public synchronized void maintenance(boolean cleanup,boolean autosave){GtsServerConfig config=GtsConfigManager.config();if(cleanup&&config.cleanupExpiredListings&&!config.returnExpiredToSeller)purgeExpired();if(autosave&&config.autosaveEnabled)persist("autosave",null,null);}
    /**
     * nextId joins the epoch milliseconds in base 36 with a random value below 46656, which is 36
     * cubed, giving one to three base-36 digits ("zzz" at most). persist turns a save exception
     * into false plus an audit entry. beginListingTransaction always succeeds when locks are off
     * or the id is blank. rateLimited records a time only for accepted attempts; with a 2000 ms
     * cooldown, attempts at 0 and 1500 ms give allowed then blocked. tooManyIdenticalListings
     * blocks once the existing count reaches the maximum, so a maximum of 2 refuses the third.
     * Blacklist rules take the forms id=, name~, name=, nbt~, or a bare id, where "mod:*" matches
     * any "mod:" id; the stack is encoded at most once.
     */
    public synchronized int size(){return listings.size();} public void close(){storage.close();} private String nextId(){return Long.toString(java.time.Instant.now().toEpochMilli(),36)+"-"+Integer.toString(random.nextInt(46656),36);} private boolean persist(String action,ServerPlayer actor,TradeListing listing){try{save();return true;}catch(RuntimeException exception){TradeAuditLog.record("SAVE_FAILED",actor,listing,action+": "+exception.getClass().getSimpleName());return false;}} private boolean beginListingTransaction(GtsServerConfig config,String id){if(!config.securityEnabled||!config.transactionLocksEnabled||id==null||id.isBlank())return true;return inFlightListings.add(id.toLowerCase(Locale.ROOT));} private void endListingTransaction(String id){if(id!=null)inFlightListings.remove(id.toLowerCase(Locale.ROOT));} private boolean rateLimited(ServerPlayer player,String action,int cooldownMs){GtsServerConfig config=GtsConfigManager.config();if(!config.securityEnabled||!config.actionCooldownsEnabled||cooldownMs<=0)return false;long now=System.currentTimeMillis();Map<String,Long> userCooldowns=cooldowns.computeIfAbsent(player.getUUID(),ignored->new HashMap<>());long previous=userCooldowns.getOrDefault(action,0L);if(now-previous<cooldownMs){TradeAuditLog.record("RATE_LIMITED",player,null,action);return true;}userCooldowns.put(action,now);return false;} private void reAdd(TradeListing listing){listings.add(0,listing);listings.sort(Comparator.comparingLong(TradeListing::createdAtEpochSeconds).reversed());} private boolean tooManyIdenticalListings(GtsServerConfig config,UUID seller,String fingerprint){if(!config.securityEnabled||!config.duplicateListingCheckEnabled||config.maxIdenticalListingsPerUser<=0)return false;int count=0;for(TradeListing listing:listings)if(!listing.expired()&&listing.sellerId().equals(seller)&&fingerprint.equals(fingerprint(listing)))count++;return count>=config.maxIdenticalListingsPerUser;} private boolean itemBlacklisted(GtsServerConfig config,ItemStack stack,String itemId){if(!config.itemBlacklistEnabled)return false;String normalizedId=itemId.toLowerCase(Locale.ROOT);String displayName=stack.getHoverName().getString().toLowerCase(Locale.ROOT);String encodedStack=null;for(String rawRule:config.itemBlacklist){String rule=rawRule==null?"":rawRule.trim().toLowerCase(Locale.ROOT);if(rule.isBlank())continue;if(rule.startsWith("id=")){if(idRuleMatches(normalizedId,rule.substring(3)))return true;continue;}if(rule.startsWith("name~")){if(displayName.contains(rule.substring("name~".length())))return true;continue;}if(rule.startsWith("name=")){if(displayName.equals(rule.substring("name=".length())))return true;continue;}if(rule.startsWith("nbt~")){if(encodedStack==null)encodedStack=ItemStackJson.encode(server,stack).toString().toLowerCase(Locale.ROOT);if(encodedStack.contains(rule.substring("nbt~".length())))return true;continue;}if(idRuleMatches(normalizedId,rule))return true;}return false;} private static boolean idRuleMatches(String itemId,String rule){return rule.endsWith(":*")?itemId.startsWith(rule.substring(0,rule.length()-1)):itemId.equals(rule);}
    /**
     * Cross-managed ids are reserved without validation. A duplicate auction id throws and aborts
     * the load. Other listings are dropped on a duplicate id, on failing validation, or on a
     * repeated seller fingerprint; the fingerprint check applies only when
     * maxIdenticalListingsPerUser is 1, and, as at listing time, only to unexpired listings. The
     * list is sorted newest first, so the newest copy survives. Credit fingerprints use the
     * listing id, so credit listings never collide with each other.
     */
    private int sanitizeLoadedListings(GtsServerConfig config){Set<String> ids=new HashSet<>(); Set<String> fingerprints=new HashSet<>(); int before=listings.size(); Iterator<TradeListing> iterator=listings.iterator(); while(iterator.hasNext()){TradeListing listing=iterator.next(); String identifier=listing.id().toLowerCase(Locale.ROOT); if(crossManaged(listing)){ids.add(identifier);continue;} if(CommerceService.auction(listing)){if(!ids.add(identifier))throw new IllegalStateException("Duplicate auction escrow ID: "+identifier);continue;} String fingerprint=listing.sellerId()+":"+(listing.credit()?listing.id():fingerprint(listing)); if(!ids.add(identifier)||!validListing(config,listing)||(config.duplicateListingCheckEnabled&&config.maxIdenticalListingsPerUser==1&&!listing.expired()&&!fingerprints.add(fingerprint))){iterator.remove();TradeAuditLog.record("LOAD_LISTING_REMOVED",null,listing,identifier);}}return before-listings.size();}
    /**
     * Compares each credit listing with its authoritative escrow: none, a metadata mismatch or
     * CANCELLED removes it; SOLD, or PAYMENT_RECORDED with buyer and purchase ids after settling,
     * goes through reconcileSoldCredit; PAYOUT_CLAIMED under this instance's payout id completes
     * the payout. The contains check decides whether to advance i, because the payout path can put
     * the listing back when saving fails. ACTIVE and other states are kept, and lookup failures
     * are logged and kept for a later attempt.
     */
    private int reconcileLoadedCreditListings(GtsServerConfig config){if(!config.stellarCratesListingsEnabled||!GtsServices.stellarCrates().available())return 0; int removed=0;for(int i=0;i<listings.size();){TradeListing listing=listings.get(i); if(!listing.credit()){i++;continue;} try{Optional<StellarCratesBridge.Escrow> authoritative=await(GtsServices.stellarCrates().escrow(listing.id())); if(authoritative.isEmpty()){listings.remove(i);removed++;TradeAuditLog.record("LOAD_CREDIT_UNBACKED",null,listing,"no authoritative escrow");continue;} StellarCratesBridge.Escrow escrow=authoritative.get(); boolean compatible=escrow.sellerId().equals(listing.sellerId())&&escrow.creditId().equals(listing.assetId())&&escrow.amount()==listing.assetAmount(); if(!compatible||"CANCELLED".equals(escrow.state())){listings.remove(i);removed++;TradeAuditLog.record("LOAD_CREDIT_REJECTED",null,listing,compatible?"cancelled escrow":"escrow metadata mismatch");continue;} if("SOLD".equals(escrow.state())){reconcileSoldCredit(listing,config);if(listings.contains(listing))i++;else removed++;continue;} if("PAYMENT_RECORDED".equals(escrow.state())&&escrow.buyerId()!=null&&escrow.purchaseId()!=null&&!escrow.purchaseId().isBlank()){await(GtsServices.stellarCrates().settle(listing.id(),escrow.buyerId(),escrow.purchaseId(),"system/startup-reconciliation"));reconcileSoldCredit(listing,config);if(listings.contains(listing))i++;else removed++;continue;} if("PAYOUT_CLAIMED".equals(escrow.state())&&payoutId(listing).equals(escrow.payoutId())){completeOwnedPayout(listing,config);if(listings.contains(listing))i++;else removed++;continue;} }catch(Exception exception){TradeAuditLog.record("LOAD_CREDIT_RECONCILE_PENDING",null,listing,safeError(exception));}
            // Reached for kept listings and after failed lookups, so the loop always advances past
            // them.
            i++;}return removed;}
    /**
     * validListing accepts everything when security or rejectInvalidListings is off. Otherwise the
     * price must be finite, above zero and at most maxPrice, and each kind has its own rules:
     * Pokémon need the flag, a tag, an icon and the Pokémon minimum; credits need a positive
     * amount, a well-formed id and an icon; items need the flag, a stack and the item minimum.
     * quarantineIfConfigured drops and saves the listing. Credit fingerprints hash the asset id
     * with the amount.
     */
    private boolean validListing(GtsServerConfig config,TradeListing listing){if(!config.securityEnabled||!config.rejectInvalidListings)return true;if(listing==null||listing.id().isBlank()||listing.sellerName().isBlank()||!Double.isFinite(listing.price())||listing.price()<=0||listing.price()>config.maxPrice)return false;if(listing.pokemon())return config.pokemonListingsEnabled&&!listing.pokemonTag().isEmpty()&&!listing.stack().isEmpty()&&listing.price()>=config.minPokemonPrice;if(listing.credit())return listing.assetAmount()>0&&listing.assetId().matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,95}")&&!listing.stack().isEmpty();return config.itemListingsEnabled&&!listing.stack().isEmpty()&&listing.price()>=config.minItemPrice;} private void quarantineIfConfigured(GtsServerConfig config,TradeListing listing,ServerPlayer actor){if(!config.securityEnabled||!config.quarantineInvalidListings||listing==null)return;listings.remove(listing);persist("quarantine-invalid-listing",actor,listing);TradeAuditLog.record("QUARANTINE_INVALID",actor,listing,"");} private String fingerprint(TradeListing listing){if(listing.credit())return sha256("CREDIT:"+listing.assetId()+":"+listing.assetAmount());return listing.pokemon()?fingerprintPokemon(listing.pokemonTag()):fingerprintItem(listing.stack());}
    /**
     * Returns an empty list when credit listings are off, the bridge is unavailable, or the lookup
     * fails or times out.
     */
    public synchronized List<StellarCratesBridge.Credit> marketCredits(ServerPlayer player){GtsServerConfig config=GtsConfigManager.config();if(!config.stellarCratesListingsEnabled||!GtsServices.stellarCrates().available())return List.of();try{return await(GtsServices.stellarCrates().credits(player.getUUID()));}catch(Exception exception){TradeAuditLog.record("CREDIT_LOOKUP_FAILED",player,null,safeError(exception));return List.of();}}
    /**
     * Skips credits with nothing available and clamps the long count to Integer.MAX_VALUE for the
     * int amount field. The same text is used for both detail fields.
     */
    public synchronized List<SellOptionSummary> creditSellOptions(ServerPlayer player){List<SellOptionSummary> options=new ArrayList<>();for(StellarCratesBridge.Credit credit:marketCredits(player)){if(credit.available()<=0)continue;int maxAmount=credit.available()>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)credit.available();String details="Summary="+credit.available()+" available "+credit.displayName()+" | Credit ID="+credit.id()+" | Available="+credit.available()+" | Custody=Atomic database escrow when listed";options.add(new SellOptionSummary("CREDIT",maxAmount,credit.displayName(),details,details,true,"",credit.id(),creditIcon(credit.iconId())));}return List.copyOf(options);}
    /**
     * The "ITEM:" and "POKEMON:" prefixes keep the two kinds of fingerprint in separate spaces
     * even if their encodings matched.
     */
    private String fingerprintItem(ItemStack stack){return sha256("ITEM:"+ItemStackJson.encode(server,stack).toString());} private String fingerprintPokemon(CompoundTag tag){return sha256("POKEMON:"+NbtStorageCodec.encode(tag));}
    /**
     * The escrow's state is checked first: a mismatch quarantines, finished or cancelled states
     * settle locally and report "not-found", and anything but ACTIVE is pending. A purchase id
     * unique to this attempt then locks the escrow, the buyer is charged, and payment is recorded
     * and settled before the seller is paid through reconcileSoldCredit. If the charge returns
     * false the lock is released. A thrown charge leaves the lock in place and reports pending.
     * The reported seller amount is the taxed price, and sellerBanked is always true.
     */
    private PurchaseResult buyCredit(ServerPlayer buyer,TradeListing listing,GtsServerConfig config){if(!config.stellarCratesListingsEnabled||!config.bankEnabled||!GtsServices.stellarCrates().available())return PurchaseResult.fail("stellar-crates-unavailable",listing);StellarCratesBridge.Escrow escrow;try{Optional<StellarCratesBridge.Escrow> existing=await(GtsServices.stellarCrates().escrow(listing.id()));if(existing.isEmpty())return PurchaseResult.fail("credit-escrow-error",listing);escrow=existing.get();if(!escrow.creditId().equals(listing.assetId())||escrow.amount()!=listing.assetAmount()||!escrow.sellerId().equals(listing.sellerId())){quarantineIfConfigured(config,listing,buyer);TradeAuditLog.record("CREDIT_ESCROW_MISMATCH",buyer,listing,"listing metadata rejected");return PurchaseResult.fail("security-invalid-listing",listing);} if("CANCELLED".equals(escrow.state())){listings.remove(listing);persist("reconcile-credit-cancelled",buyer,listing);return PurchaseResult.fail("not-found",listing);} if("SOLD".equals(escrow.state())){reconcileSoldCredit(listing,config);return PurchaseResult.fail("not-found",listing);} if("PAYMENT_RECORDED".equals(escrow.state())&&escrow.buyerId()!=null&&escrow.purchaseId()!=null&&!escrow.purchaseId().isBlank()){await(GtsServices.stellarCrates().settle(listing.id(),escrow.buyerId(),escrow.purchaseId(),"system/action-reconciliation"));reconcileSoldCredit(listing,config);return PurchaseResult.fail("not-found",listing);} if("PAYOUT_CLAIMED".equals(escrow.state())){if(payoutId(listing).equals(escrow.payoutId()))completeOwnedPayout(listing,config);return PurchaseResult.fail("not-found",listing);} if(!"ACTIVE".equals(escrow.state()))return PurchaseResult.fail("credit-purchase-pending",listing);}catch(Exception exception){TradeAuditLog.record("CREDIT_ESCROW_LOOKUP_FAILED",buyer,listing,safeError(exception));return PurchaseResult.fail("credit-escrow-error",listing);} String purchase="gts-"+listing.id()+"-"+UUID.randomUUID();String actor=actor(buyer);try{await(GtsServices.stellarCrates().begin(listing.id(),buyer.getUUID(),purchase,actor));}catch(Exception exception){TradeAuditLog.record("CREDIT_PURCHASE_LOCK_FAILED",buyer,listing,safeError(exception));return PurchaseResult.fail("transaction-locked",listing);} boolean withdrawn;try{withdrawn=GtsServices.economy().withdraw(buyer,listing.price());}catch(RuntimeException exception){TradeAuditLog.record("CREDIT_PAYMENT_AMBIGUOUS",buyer,listing,"purchase="+purchase+",manual-review-required,"+safeError(exception));return PurchaseResult.fail("credit-purchase-pending",listing);} if(!withdrawn){try{await(GtsServices.stellarCrates().release(listing.id(),buyer.getUUID(),purchase,actor,"Economy rejected buyer withdrawal"));return PurchaseResult.fail("not-enough-money",listing);}catch(Exception exception){TradeAuditLog.record("CREDIT_PURCHASE_RELEASE_FAILED",buyer,listing,"purchase="+purchase+","+safeError(exception));return PurchaseResult.fail("credit-purchase-pending",listing);}} try{await(GtsServices.stellarCrates().paymentRecorded(listing.id(),buyer.getUUID(),purchase,actor));await(GtsServices.stellarCrates().settle(listing.id(),buyer.getUUID(),purchase,actor));}catch(Exception exception){TradeAuditLog.record("CREDIT_SETTLEMENT_PENDING",buyer,listing,"purchase="+purchase+",manual-review-required,"+safeError(exception));return PurchaseResult.fail("credit-purchase-pending",listing);} double sellerAmount=config.enableTax?listing.price()*config.taxSellerMultiplier:listing.price();try{reconcileSoldCredit(listing,config);}catch(Exception exception){TradeAuditLog.record("CREDIT_SELLER_PAYOUT_PENDING",buyer,listing,safeError(exception));return PurchaseResult.fail("credit-purchase-pending",listing);} TradeAuditLog.record("BUY_CREDIT",buyer,listing,"purchase="+purchase+",sellerAmount="+sellerAmount+",banked=true");return PurchaseResult.ok(listing,sellerAmount,true);}
    /**
     * Claims the payout under an id naming this instance; if the returned escrow shows a different
     * state or payout id, another instance owns the payout and this one throws instead of paying.
     */
    private void reconcileSoldCredit(TradeListing listing,GtsServerConfig config)throws Exception{String payoutId=payoutId(listing);StellarCratesBridge.Escrow escrow=await(GtsServices.stellarCrates().claimPayout(listing.id(),payoutId,"system/"+GtsServices.instanceId()));if(!"PAYOUT_CLAIMED".equals(escrow.state())||!payoutId.equals(escrow.payoutId()))throw new IllegalStateException("Seller payout is owned by another GTS instance");completeOwnedPayout(listing,config);}
    /**
     * Pays the seller the taxed price through depositOnce with the key "credit-sale:" plus the
     * listing id, so every retry for a listing uses the same key. Then the listing is removed and
     * saved, and put back if the save fails. payoutId has the form "gts-<instance>-<listing id>".
     */
    private void completeOwnedPayout(TradeListing listing,GtsServerConfig config){double sellerAmount=config.enableTax?listing.price()*config.taxSellerMultiplier:listing.price();GtsServices.bank().depositOnce(listing.sellerId(),listing.sellerName(),sellerAmount,"credit-sale:"+listing.id());listings.remove(listing);if(!persist("reconcile-credit-sold",null,listing))reAdd(listing);TradeAuditLog.record("RECONCILE_CREDIT_SOLD",null,listing,"seller payout checked idempotently");} private static String payoutId(TradeListing listing){return "gts-"+GtsServices.instanceId()+"-"+listing.id();}
    /**
     * await blocks the calling thread for up to stellarCratesTimeoutSeconds and then throws
     * TimeoutException. creditIcon falls back to a chest for null, unparsable or unknown ids.
     * actor has the form "<uuid>/<name>". safeError unwraps execution and completion wrappers,
     * replaces line breaks and keeps at most 160 message characters. isInsufficientCredits walks
     * the cause chain and matches on the simple class name.
     */
    private <T> T await(CompletableFuture<T> future)throws ExecutionException,InterruptedException,TimeoutException{return future.get(GtsConfigManager.config().stellarCratesTimeoutSeconds,TimeUnit.SECONDS);} private static ItemStack creditIcon(String id){ResourceLocation location=ResourceLocation.tryParse(id==null?"":id);if(location!=null&&BuiltInRegistries.ITEM.containsKey(location)){ItemStack stack=new ItemStack(BuiltInRegistries.ITEM.get(location));return stack.isEmpty()?new ItemStack(Items.CHEST):stack;}return new ItemStack(Items.CHEST);} private static String actor(ServerPlayer player){return player.getUUID()+"/"+player.getScoreboardName();} private static String safeError(Throwable t){Throwable value=t;while((value instanceof ExecutionException||value instanceof CompletionException)&&value.getCause()!=null)value=value.getCause();String message=value.getMessage()==null?"":value.getMessage().replace('\n',' ').replace('\r',' ');if(message.length()>160)message=message.substring(0,160);return value.getClass().getSimpleName()+":"+message;} private static boolean isInsufficientCredits(Throwable thrown){Throwable value=thrown;while(value!=null){if(value.getClass().getSimpleName().contains("InsufficientCredits"))return true;value=value.getCause();}return false;}
    /**
     * Rejects NaN or infinite inputs, a negative minimum and a maximum below the minimum; bounds
     * are inclusive. With 1 to 1000, a price of 1000 passes and 0.5 fails.
     */
    private static boolean validPrice(double price,double minimum,double maximum){return Double.isFinite(price)&&Double.isFinite(minimum)&&Double.isFinite(maximum)&&minimum>=0.0D&&maximum>=minimum&&price>=minimum&&price<=maximum;}
    /**
     * Produces 64 lowercase hex characters; if SHA-256 were missing, the string's hashCode in hex
     * is used instead.
     */
    private static String sha256(String value){try{byte[] bytes=MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));StringBuilder out=new StringBuilder(bytes.length*2);for(byte b:bytes)out.append(String.format("%02x",b));return out.toString();}catch(NoSuchAlgorithmException exception){return Integer.toHexString(value.hashCode());}}
    /**
     * Works on a copy, so the listing's own stack is left untouched. When dropping is not allowed
     * it needs a free slot, so nothing is handed over when it returns false.
     */
    private static boolean giveOrDrop(ServerPlayer player,ItemStack stack,boolean allowDrop){if(!allowDrop&&player.getInventory().getFreeSlot()<0)return false;ItemStack copy=stack.copy();if(!player.getInventory().add(copy)&&!copy.isEmpty()){if(allowDrop){player.drop(copy,false);return true;}return false;}return true;}
    /**
     * A failed creation carries no listing, only the message key.
     */
    public record CreateResult(boolean success,String messageKey,TradeListing listing){static CreateResult ok(TradeListing listing){return new CreateResult(true,"created",listing);}static CreateResult fail(String key){return new CreateResult(false,key,null);}}
    /**
     * Failures report a seller amount of 0 and sellerBanked false; only ok carries the payout
     * figures.
     */
    public record PurchaseResult(boolean success,String messageKey,TradeListing listing,double sellerAmount,boolean sellerBanked){static PurchaseResult ok(TradeListing listing,double sellerAmount,boolean sellerBanked){return new PurchaseResult(true,"purchase-buyer",listing,sellerAmount,sellerBanked);}static PurchaseResult fail(String key,TradeListing listing){return new PurchaseResult(false,key,listing,0.0D,false);}}
    /**
     * Removal results carry the matched listing, when one was found, on both success and failure.
     */
    public record RemoveResult(boolean success,String messageKey,TradeListing listing){static RemoveResult ok(TradeListing listing){return new RemoveResult(true,"removed",listing);}static RemoveResult fail(String key,TradeListing listing){return new RemoveResult(false,key,listing);}}
}
