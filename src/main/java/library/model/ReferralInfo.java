/*
 * Plain holder of referral figures kept as text. Only the referral code and the balance can be
 * read back; the counts and the bonus are set without getters.
 */
package library.model;

/**
 * The provider's referral code and earnings (provider/referral).
 */
public class ReferralInfo {

    private String referredUserBonus;
    private String referralCode;
    private String totalReferrals;
    private String balanceAmount;
    private String referredCount;
    private String referralCount;

    public void setReferredUserBonus(String referredUserBonus) {
        this.referredUserBonus = referredUserBonus;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setTotalReferrals(String totalReferrals) {
        this.totalReferrals = totalReferrals;
    }

    /**
     * Returns balanceAmount, which setBalanceAmount fills; the getter's name differs from the
     * field's.
     */
    public String getEarnings() {
        return balanceAmount;
    }

    public void setBalanceAmount(String balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public void setReferredCount(String referredCount) {
        this.referredCount = referredCount;
    }

    public void setReferralCount(String referralCount) {
        this.referralCount = referralCount;
    }
}
