/*
 * Shares the purchase-storing logic used by the purchase commands. The constructor casts the
 * command's internal data to PurchaseData. handlePurchase turns one server purchase into
 * ContentValues and writes it to the purchase table as an update-or-insert keyed on purchaseId,
 * adding the signed-in user's remote id when one is known.
 */
package ru.cyvavo.together.commands.purchase;

import android.content.ContentValues;

import ru.cyvavo.together.commands.BaseUploadCommand;
import ru.cyvavo.together.commands.UploadCommandStatusCallback;
import ru.cyvavo.together.commands.data.InternalData;
import ru.cyvavo.together.commands.data.PurchaseData;
import ru.cyvavo.together.model.database.Contract;
import ru.cyvavo.together.model.gson.purchase.PurchaseResponse;
import ru.cyvavo.together.utils.ConvertDataUtil;

/**
 * Basic purchase command with common get data, mapping, update and insert operations.
 *
 */
public abstract class BasePurchaseCommand extends BaseUploadCommand {

    protected PurchaseData purchaseData;

    public BasePurchaseCommand() {
        super();
    }

    public BasePurchaseCommand(InternalData internalCommandData, UploadCommandStatusCallback callback) {
        super(internalCommandData, callback);
        // The cast throws ClassCastException if the internal data is not a PurchaseData; the
        // no-argument constructor leaves purchaseData null.
        purchaseData = (PurchaseData)internalCommandData;
    }

    protected void handlePurchase(PurchaseResponse purchase) {
        if(purchase != null) {
            ContentValues cv = ConvertDataUtil.convertPurchaseResponse(purchase);
            // A null or empty conversion result skips the write entirely, so nothing is stored for
            // a purchase the converter could not map.
            if(cv != null && cv.size() != 0) {
                if(model.auth.getUserRemoteId() != null && !model.auth.getUserRemoteId().isEmpty()) {
                    cv.put("userID", model.auth.getUserRemoteId());
                }
                // The row is updated by purchaseId first, and the same values are inserted only
                // when no row matched (updated == 0), so receiving a purchase again overwrites its
                // row instead of adding a duplicate.
                int updated = getContentResolver().update(Contract.PURCHASE_CONTENT_URI,
                        cv, "purchaseId=?",
                        new String[] {purchase.purchaseId});
                if(updated == 0) {
                    getContentResolver().insert(Contract.PURCHASE_CONTENT_URI, cv);
                }
            }
        }
    }

    /**
     * Command return type.
     * @return int representation of command data type.
     */
    @Override
    public int getCommandDataType() {
        return 16;
    }
}
