/*
 * Carries one AccountModel as the payload of an add-member event; the value is fixed when the
 * event is constructed.
 */
package cn.ixtelix.niuniu.content.event;

import cn.ixtelix.niuniu.content.model.AccountModel;

public class AddMemberEvent {
    private AccountModel accountModel;

    public AddMemberEvent(AccountModel accountModel) {
        this.accountModel = accountModel;
    }

    public AccountModel getAccountModel() {
        return accountModel;
    }
}
