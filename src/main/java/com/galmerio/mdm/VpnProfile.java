/*
 * Holds the settings of one VPN connection as plain fields and lets them be passed as an Android
 * Parcelable. Integer fields take codes from the public constant groups at the top. An instance
 * initializer fills defaults, and the public constructor only adds a name. writeToParcel flattens
 * all 29 fields in a fixed order, and CREATOR rebuilds an object through the private Parcel
 * constructor, which reads them back in that same order. Getters and setters read and write the
 * fields directly, with no checks or side effects.
 */
package com.galmerio.mdm;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnProfile implements Parcelable {
    /**
     * Codes for mType; the default is TYPE_PPTP. Nothing in this class checks that a stored value
     * is one of these.
     */
    public static final int TYPE_PPTP = 0;
    public static final int TYPE_L2TP_IPSEC_PSK = 1;
    public static final int TYPE_L2TP_IPSEC_RSA = 2;
    public static final int TYPE_IPSEC_XAUTH_PSK = 3;
    public static final int TYPE_IPSEC_XAUTH_RSA = 4;
    public static final int TYPE_IPSEC_HYBRID_RSA = 5;

    /**
     * Codes for mIkeVersion; the default is IKE_VERSION_1.
     */
    public static final int IKE_VERSION_1 = 1;
    public static final int IKE_VERSION_2 = 2;

    /**
     * Codes for mIkeKeyType, from 0 to 5; the default is IKE_KEY_TYPE_NONE.
     */
    public static final int IKE_KEY_TYPE_NONE = 0;
    public static final int IKE_KEY_TYPE_DIGITAL_CERTIFICATE = 1;
    public static final int IKE_KEY_TYPE_PRE_SHARED_KEY = 2;
    public static final int IKE_KEY_TYPE_HYBRID_RSA = 3;
    public static final int IKE_KEY_TYPE_EAP_MD5 = 4;
    public static final int IKE_KEY_TYPE_EAP_MSCHAPV2 = 5;

    public static final int SPLIT_TUNNEL_TYPE_DISABLED = 0;
    public static final int SPLIT_TUNNEL_TYPE_MANUAL = 1;
    public static final int SPLIT_TUNNEL_TYPE_AUTOMATIC = 2;

    /**
     * Codes for mIPsecIdentifierType. They are not contiguous: IKE_IDENTITY_IKE_KEY is 11, so a
     * range check from 0 to 3 would reject it.
     */
    public static final int IKE_IDENTITY_AUTOMATIC = 0;
    public static final int IKE_IDENTITY_IP_ADDRESS = 1;
    public static final int IKE_IDENTITY_DOMAIN_NAME = 2;
    public static final int IKE_IDENTITY_EMAIL_ADDRESS = 3;
    public static final int IKE_IDENTITY_IKE_KEY = 11;

    /**
     * Codes for mSuiteBType, from 0 (disabled, the default) through 4.
     */
    public static final int SUITE_B_TYPE_DISABLED = 0;
    public static final int SUITE_B_TYPE_GCM_128 = 1;
    public static final int SUITE_B_TYPE_GCM_256 = 2;
    public static final int SUITE_B_TYPE_GMAC_128 = 3;
    public static final int SUITE_B_TYPE_GMAC_256 = 4;

    /**
     * Codes for mP1mode. Only 2 and 4 are defined, and the default is P1_MODE_AGGRESSIVE (4).
     */
    public static final int P1_MODE_MAIN = 2;
    public static final int P1_MODE_AGGRESSIVE = 4;

    /**
     * Codes for mDhGroup. Each constant equals the number in its name, and DH_GROUP_DEFAULT is 0.
     */
    public static final int DH_GROUP_DEFAULT = 0;
    public static final int DH_GROUP_1 = 1;
    public static final int DH_GROUP_2 = 2;
    public static final int DH_GROUP_5 = 5;
    public static final int DH_GROUP_14 = 14;
    public static final int DH_GROUP_15 = 15;
    public static final int DH_GROUP_16 = 16;
    public static final int DH_GROUP_17 = 17;
    public static final int DH_GROUP_18 = 18;
    public static final int DH_GROUP_24 = 24;

    /**
     * Used by the Parcel framework to rebuild profiles. createFromParcel hands the parcel to the
     * private constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<VpnProfile> CREATOR = new Parcelable.Creator<VpnProfile>() {
        public VpnProfile createFromParcel(Parcel in) {
            return new VpnProfile(in);
        }

        public VpnProfile[] newArray(int size) {
            return new VpnProfile[size];
        }
    };
    /**
     * All state lives in these fields. Ints hold codes from the groups above, byte arrays hold raw
     * certificate data, and Strings stay null until set or read from a parcel.
     */
    private int mDhGroup;
    private int mP1mode;
    private int mSuiteBType;
    private boolean mPfs;
    private boolean mDeadPeerDetection;
    private int mSplitTunnelType;
    private int mIkeVersion;
    private int mIPsecIdentifierType;
    private String mCaCertificatePassword;
    private byte[] mCaCertificate;
    private String mUserCertificatePassword;
    private byte[] mUserCertificate;
    private int mIkeKeyType;
    private String mBackupServer;
    private String mIpsecServerCert;
    private String mIpsecCaCert;
    private String mIpsecUserCert;
    private String mIpsecIdentifier;
    private String mL2tpSecret;
    private boolean mMppe;
    private String mRoutes;
    private String mSearchDomains;
    private String mDnsServers;
    private int mType;
    private String mPreSharedKey;
    private String mPassword;
    private String mUserName;
    private String mVpnServer;
    private String mVpnName;

    {
        // The instance initializer runs before either constructor's body. A profile made with
        // VpnProfile(String) therefore starts as TYPE_PPTP, with mMppe and dead-peer detection on,
        // mPfs off, IKE version 1, aggressive P1 mode and the default DH group. The Parcel
        // constructor then overwrites every one of these from the parcel.
        mType = TYPE_PPTP;
        mMppe = true;
        mIkeKeyType = IKE_KEY_TYPE_NONE;
        mIPsecIdentifierType = IKE_IDENTITY_AUTOMATIC;
        mIkeVersion = IKE_VERSION_1;
        mSplitTunnelType = SPLIT_TUNNEL_TYPE_DISABLED;
        mDeadPeerDetection = true;
        mPfs = false;
        mSuiteBType = SUITE_B_TYPE_DISABLED;
        mP1mode = P1_MODE_AGGRESSIVE;
        mDhGroup = DH_GROUP_DEFAULT;
    }

    /**
     * Sets only the name. Every other String and byte array stays null, and the int and boolean
     * fields keep the initializer's defaults.
     */
    public VpnProfile(String name) {
        mVpnName = name;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, since each read consumes
     * the next value. Inserting, removing or swapping one call on one side without the other
     * shifts every later field, for example reading an int where a string was written. Booleans
     * come back true only for a byte equal to 1.
     */
    private VpnProfile(Parcel in) {
        mVpnName = in.readString();
        mVpnServer = in.readString();
        mUserName = in.readString();
        mPassword = in.readString();
        mPreSharedKey = in.readString();
        mType = in.readInt();
        mDnsServers = in.readString();
        mSearchDomains = in.readString();
        mRoutes = in.readString();
        mMppe = in.readByte() == 1;
        mL2tpSecret = in.readString();
        mIpsecIdentifier = in.readString();
        mIpsecUserCert = in.readString();
        mIpsecCaCert = in.readString();
        mIpsecServerCert = in.readString();
        mBackupServer = in.readString();
        mIkeKeyType = in.readInt();
        mUserCertificate = in.createByteArray();
        mUserCertificatePassword = in.readString();
        mCaCertificate = in.createByteArray();
        mCaCertificatePassword = in.readString();
        mIPsecIdentifierType = in.readInt();
        mIkeVersion = in.readInt();
        mSplitTunnelType = in.readInt();
        mDeadPeerDetection = in.readByte() == 1;
        mPfs = in.readByte() == 1;
        mSuiteBType = in.readInt();
        mP1mode = in.readInt();
        mDhGroup = in.readInt();
    }

    public String getVpnName() {
        return mVpnName;
    }

    public String getVpnServer() {
        return mVpnServer;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserPassword() {
        return mPassword;
    }

    public String getPreSharedKey() {
        return mPreSharedKey;
    }

    public int getType() {
        return mType;
    }

    public String getDnsServers() {
        return mDnsServers;
    }

    public String getSearchDomains() {
        return mSearchDomains;
    }

    public String getRoutes() {
        return mRoutes;
    }

    public boolean getMppe() {
        return mMppe;
    }

    public String getL2tpSecret() {
        return mL2tpSecret;
    }

    public String getIpsecIdentifier() {
        return mIpsecIdentifier;
    }

    public String getIpsecUserCert() {
        return mIpsecUserCert;
    }

    public String getIpsecCaCert() {
        return mIpsecCaCert;
    }

    public String getIpsecServerCert() {
        return mIpsecServerCert;
    }

    public String getBackupServer() {
        return mBackupServer;
    }

    public int getIkeKeyType() {
        return mIkeKeyType;
    }

    /**
     * Returns the stored array itself, not a copy, so writes to it change this profile.
     */
    public byte[] getUserCertificate() {
        return mUserCertificate;
    }

    public String getUserCertificatePassword() {
        return mUserCertificatePassword;
    }

    public byte[] getCaCertificate() {
        return mCaCertificate;
    }

    public String getCaCertificatePassword() {
        return mCaCertificatePassword;
    }

    public int getIPsecIdentifierType() {
        return mIPsecIdentifierType;
    }

    public int getIkeVersion() {
        return mIkeVersion;
    }

    public int getSplitTunnelType() {
        return mSplitTunnelType;
    }

    public boolean getDeadPeerDetection() {
        return mDeadPeerDetection;
    }

    public boolean getPfs() {
        return mPfs;
    }

    public int getSuiteBType() {
        return mSuiteBType;
    }

    public int getP1mode() {
        return mP1mode;
    }

    public int getDhGroup() {
        return mDhGroup;
    }

    public void setVpnName(String name) {
        mVpnName = name;
    }

    public void setVpnServer(String server) {
        mVpnServer = server;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public void setUserPassword(String password) {
        mPassword = password;
    }

    public void setPreSharedKey(String key) {
        mPreSharedKey = key;
    }

    /**
     * Accepts any int; the value is not checked against the TYPE_ constants.
     */
    public void setType(int type) {
        mType = type;
    }

    public void setDnsServers(String servers) {
        mDnsServers = servers;
    }

    public void setSearchDomains(String searchDomains) {
        mSearchDomains = searchDomains;
    }

    public void setRoutes(String routes) {
        mRoutes = routes;
    }

    public void setMppe(boolean mppe) {
        mMppe = mppe;
    }

    public void setL2tpSecret(String secret) {
        mL2tpSecret = secret;
    }

    public void setIpsecIdentifier(String identifier) {
        mIpsecIdentifier = identifier;
    }

    public void setIpsecUserCert(String userCert) {
        mIpsecUserCert = userCert;
    }

    public void setIpsecCaCert(String caCert) {
        mIpsecCaCert = caCert;
    }

    public void setIpsecServerCert(String serverCert) {
        mIpsecServerCert = serverCert;
    }

    public void setBackupServer(String backupServer) {
        mBackupServer = backupServer;
    }

    public void setIkeKeyType(int ikeKeyType) {
        mIkeKeyType = ikeKeyType;
    }

    /**
     * Stores the caller's array reference. Later changes the caller makes to that array show up
     * here and in the next writeToParcel.
     */
    public void setUserCertificate(byte[] userCertificate) {
        mUserCertificate = userCertificate;
    }

    public void setUserCertificatePassword(String userCertificatePassword) {
        mUserCertificatePassword = userCertificatePassword;
    }

    public void setCaCertificate(byte[] caCertificate) {
        mCaCertificate = caCertificate;
    }

    public void setCaCertificatePassword(String caCertificatePassword) {
        mCaCertificatePassword = caCertificatePassword;
    }

    public void setIPsecIdentifierType(int identityType) {
        mIPsecIdentifierType = identityType;
    }

    public void setIkeVersion(int ikeVersion) {
        mIkeVersion = ikeVersion;
    }

    public void setSplitTunnelType(int splitTunnelType) {
        mSplitTunnelType = splitTunnelType;
    }

    public void setDeadPeerDetection(boolean deadPeerDetection) {
        mDeadPeerDetection = deadPeerDetection;
    }

    public void setPfs(boolean pfs) {
        mPfs = pfs;
    }

    public void setSuiteBType(int suiteB) {
        mSuiteBType = suiteB;
    }

    public void setP1mode(int p1mode) {
        mP1mode = p1mode;
    }

    public void setDhGroup(int dhGroup) {
        mDhGroup = dhGroup;
    }

    /**
     * Returning 0 declares that the contents hold no file descriptors. Only strings, ints, bytes
     * and byte arrays are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all 29 fields and does not consult flags. Each boolean becomes a single byte, 1 for
     * true and 0 for false, which matches the == 1 test in the Parcel constructor. This sequence
     * and the Parcel constructor together form the wire format, so a new field must be added at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVpnName);
        dest.writeString(mVpnServer);
        dest.writeString(mUserName);
        dest.writeString(mPassword);
        dest.writeString(mPreSharedKey);
        dest.writeInt(mType);
        dest.writeString(mDnsServers);
        dest.writeString(mSearchDomains);
        dest.writeString(mRoutes);
        dest.writeByte((byte) (mMppe ? 1 : 0));
        dest.writeString(mL2tpSecret);
        dest.writeString(mIpsecIdentifier);
        dest.writeString(mIpsecUserCert);
        dest.writeString(mIpsecCaCert);
        dest.writeString(mIpsecServerCert);
        dest.writeString(mBackupServer);
        dest.writeInt(mIkeKeyType);
        dest.writeByteArray(mUserCertificate);
        dest.writeString(mUserCertificatePassword);
        dest.writeByteArray(mCaCertificate);
        dest.writeString(mCaCertificatePassword);
        dest.writeInt(mIPsecIdentifierType);
        dest.writeInt(mIkeVersion);
        dest.writeInt(mSplitTunnelType);
        dest.writeByte((byte) (mDeadPeerDetection ? 1 : 0));
        dest.writeByte((byte) (mPfs ? 1 : 0));
        dest.writeInt(mSuiteBType);
        dest.writeInt(mP1mode);
        dest.writeInt(mDhGroup);
    }
}
