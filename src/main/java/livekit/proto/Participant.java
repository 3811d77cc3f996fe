package livekit.proto;

public final class Participant {
  private Participant() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Protobuf enum {@code livekit.proto.ParticipantState}
   */
  public enum ParticipantState
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>PARTICIPANT_STATE_JOINING = 0;</code>
     */
    PARTICIPANT_STATE_JOINING(0),
    /**
     * <code>PARTICIPANT_STATE_JOINED = 1;</code>
     */
    PARTICIPANT_STATE_JOINED(1),
    /**
     * <code>PARTICIPANT_STATE_ACTIVE = 2;</code>
     */
    PARTICIPANT_STATE_ACTIVE(2),
    /**
     * <code>PARTICIPANT_STATE_DISCONNECTED = 3;</code>
     */
    PARTICIPANT_STATE_DISCONNECTED(3),
    ;

    /**
     * <code>PARTICIPANT_STATE_JOINING = 0;</code>
     */
    public static final int PARTICIPANT_STATE_JOINING_VALUE = 0;
    /**
     * <code>PARTICIPANT_STATE_JOINED = 1;</code>
     */
    public static final int PARTICIPANT_STATE_JOINED_VALUE = 1;
    /**
     * <code>PARTICIPANT_STATE_ACTIVE = 2;</code>
     */
    public static final int PARTICIPANT_STATE_ACTIVE_VALUE = 2;
    /**
     * <code>PARTICIPANT_STATE_DISCONNECTED = 3;</code>
     */
    public static final int PARTICIPANT_STATE_DISCONNECTED_VALUE = 3;


    public final int getNumber() {
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ParticipantState valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static ParticipantState forNumber(int value) {
      switch (value) {
        case 0: return PARTICIPANT_STATE_JOINING;
        case 1: return PARTICIPANT_STATE_JOINED;
        case 2: return PARTICIPANT_STATE_ACTIVE;
        case 3: return PARTICIPANT_STATE_DISCONNECTED;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<ParticipantState>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        ParticipantState> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ParticipantState>() {
            public ParticipantState findValueByNumber(int number) {
              return ParticipantState.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return ParticipantStateVerifier.INSTANCE;
    }

    private static final class ParticipantStateVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new ParticipantStateVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return ParticipantState.forNumber(number) != null;
            }
          };

    private final int value;

    private ParticipantState(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:livekit.proto.ParticipantState)
  }

  /**
   * Protobuf enum {@code livekit.proto.ParticipantKind}
   */
  public enum ParticipantKind
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>PARTICIPANT_KIND_STANDARD = 0;</code>
     */
    PARTICIPANT_KIND_STANDARD(0),
    /**
     * <code>PARTICIPANT_KIND_INGRESS = 1;</code>
     */
    PARTICIPANT_KIND_INGRESS(1),
    /**
     * <code>PARTICIPANT_KIND_EGRESS = 2;</code>
     */
    PARTICIPANT_KIND_EGRESS(2),
    /**
     * <code>PARTICIPANT_KIND_SIP = 3;</code>
     */
    PARTICIPANT_KIND_SIP(3),
    /**
     * <code>PARTICIPANT_KIND_AGENT = 4;</code>
     */
    PARTICIPANT_KIND_AGENT(4),
    /**
     * <code>PARTICIPANT_KIND_CONNECTOR = 5;</code>
     */
    PARTICIPANT_KIND_CONNECTOR(5),
    /**
     * <code>PARTICIPANT_KIND_BRIDGE = 6;</code>
     */
    PARTICIPANT_KIND_BRIDGE(6),
    ;

    /**
     * <code>PARTICIPANT_KIND_STANDARD = 0;</code>
     */
    public static final int PARTICIPANT_KIND_STANDARD_VALUE = 0;
    /**
     * <code>PARTICIPANT_KIND_INGRESS = 1;</code>
     */
    public static final int PARTICIPANT_KIND_INGRESS_VALUE = 1;
    /**
     * <code>PARTICIPANT_KIND_EGRESS = 2;</code>
     */
    public static final int PARTICIPANT_KIND_EGRESS_VALUE = 2;
    /**
     * <code>PARTICIPANT_KIND_SIP = 3;</code>
     */
    public static final int PARTICIPANT_KIND_SIP_VALUE = 3;
    /**
     * <code>PARTICIPANT_KIND_AGENT = 4;</code>
     */
    public static final int PARTICIPANT_KIND_AGENT_VALUE = 4;
    /**
     * <code>PARTICIPANT_KIND_CONNECTOR = 5;</code>
     */
    public static final int PARTICIPANT_KIND_CONNECTOR_VALUE = 5;
    /**
     * <code>PARTICIPANT_KIND_BRIDGE = 6;</code>
     */
    public static final int PARTICIPANT_KIND_BRIDGE_VALUE = 6;


    public final int getNumber() {
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ParticipantKind valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static ParticipantKind forNumber(int value) {
      switch (value) {
        case 0: return PARTICIPANT_KIND_STANDARD;
        case 1: return PARTICIPANT_KIND_INGRESS;
        case 2: return PARTICIPANT_KIND_EGRESS;
        case 3: return PARTICIPANT_KIND_SIP;
        case 4: return PARTICIPANT_KIND_AGENT;
        case 5: return PARTICIPANT_KIND_CONNECTOR;
        case 6: return PARTICIPANT_KIND_BRIDGE;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<ParticipantKind>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        ParticipantKind> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ParticipantKind>() {
            public ParticipantKind findValueByNumber(int number) {
              return ParticipantKind.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return ParticipantKindVerifier.INSTANCE;
    }

    private static final class ParticipantKindVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new ParticipantKindVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return ParticipantKind.forNumber(number) != null;
            }
          };

    private final int value;

    private ParticipantKind(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:livekit.proto.ParticipantKind)
  }

  /**
   * Protobuf enum {@code livekit.proto.ParticipantKindDetail}
   */
  public enum ParticipantKindDetail
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>PARTICIPANT_KIND_DETAIL_CLOUD_AGENT = 0;</code>
     */
    PARTICIPANT_KIND_DETAIL_CLOUD_AGENT(0),
    /**
     * <code>PARTICIPANT_KIND_DETAIL_FORWARDED = 1;</code>
     */
    PARTICIPANT_KIND_DETAIL_FORWARDED(1),
    /**
     * <code>PARTICIPANT_KIND_DETAIL_CONNECTOR_WHATSAPP = 2;</code>
     */
    PARTICIPANT_KIND_DETAIL_CONNECTOR_WHATSAPP(2),
    /**
     * <code>PARTICIPANT_KIND_DETAIL_CONNECTOR_TWILIO = 3;</code>
     */
    PARTICIPANT_KIND_DETAIL_CONNECTOR_TWILIO(3),
    /**
     * <code>PARTICIPANT_KIND_DETAIL_BRIDGE_RTSP = 4;</code>
     */
    PARTICIPANT_KIND_DETAIL_BRIDGE_RTSP(4),
    ;

    /**
     * <code>PARTICIPANT_KIND_DETAIL_CLOUD_AGENT = 0;</code>
     */
    public static final int PARTICIPANT_KIND_DETAIL_CLOUD_AGENT_VALUE = 0;
    /**
     * <code>PARTICIPANT_KIND_DETAIL_FORWARDED = 1;</code>
     */
    public static final int PARTICIPANT_KIND_DETAIL_FORWARDED_VALUE = 1;
    /**
     * <code>PARTICIPANT_KIND_DETAIL_CONNECTOR_WHATSAPP = 2;</code>
     */
    public static final int PARTICIPANT_KIND_DETAIL_CONNECTOR_WHATSAPP_VALUE = 2;
    /**
     * <code>PARTICIPANT_KIND_DETAIL_CONNECTOR_TWILIO = 3;</code>
     */
    public static final int PARTICIPANT_KIND_DETAIL_CONNECTOR_TWILIO_VALUE = 3;
    /**
     * <code>PARTICIPANT_KIND_DETAIL_BRIDGE_RTSP = 4;</code>
     */
    public static final int PARTICIPANT_KIND_DETAIL_BRIDGE_RTSP_VALUE = 4;


    public final int getNumber() {
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static ParticipantKindDetail valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static ParticipantKindDetail forNumber(int value) {
      switch (value) {
        case 0: return PARTICIPANT_KIND_DETAIL_CLOUD_AGENT;
        case 1: return PARTICIPANT_KIND_DETAIL_FORWARDED;
        case 2: return PARTICIPANT_KIND_DETAIL_CONNECTOR_WHATSAPP;
        case 3: return PARTICIPANT_KIND_DETAIL_CONNECTOR_TWILIO;
        case 4: return PARTICIPANT_KIND_DETAIL_BRIDGE_RTSP;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<ParticipantKindDetail>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        ParticipantKindDetail> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ParticipantKindDetail>() {
            public ParticipantKindDetail findValueByNumber(int number) {
              return ParticipantKindDetail.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return ParticipantKindDetailVerifier.INSTANCE;
    }

    private static final class ParticipantKindDetailVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new ParticipantKindDetailVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return ParticipantKindDetail.forNumber(number) != null;
            }
          };

    private final int value;

    private ParticipantKindDetail(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:livekit.proto.ParticipantKindDetail)
  }

  /**
   * Protobuf enum {@code livekit.proto.DisconnectReason}
   */
  public enum DisconnectReason
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>UNKNOWN_REASON = 0;</code>
     */
    UNKNOWN_REASON(0),
    /**
     * <code>CLIENT_INITIATED = 1;</code>
     */
    CLIENT_INITIATED(1),
    /**
     * <code>DUPLICATE_IDENTITY = 2;</code>
     */
    DUPLICATE_IDENTITY(2),
    /**
     * <code>SERVER_SHUTDOWN = 3;</code>
     */
    SERVER_SHUTDOWN(3),
    /**
     * <code>PARTICIPANT_REMOVED = 4;</code>
     */
    PARTICIPANT_REMOVED(4),
    /**
     * <code>ROOM_DELETED = 5;</code>
     */
    ROOM_DELETED(5),
    /**
     * <code>STATE_MISMATCH = 6;</code>
     */
    STATE_MISMATCH(6),
    /**
     * <code>JOIN_FAILURE = 7;</code>
     */
    JOIN_FAILURE(7),
    /**
     * <code>MIGRATION = 8;</code>
     */
    MIGRATION(8),
    /**
     * <code>SIGNAL_CLOSE = 9;</code>
     */
    SIGNAL_CLOSE(9),
    /**
     * <code>ROOM_CLOSED = 10;</code>
     */
    ROOM_CLOSED(10),
    /**
     * <code>USER_UNAVAILABLE = 11;</code>
     */
    USER_UNAVAILABLE(11),
    /**
     * <code>USER_REJECTED = 12;</code>
     */
    USER_REJECTED(12),
    /**
     * <code>SIP_TRUNK_FAILURE = 13;</code>
     */
    SIP_TRUNK_FAILURE(13),
    /**
     * <code>CONNECTION_TIMEOUT = 14;</code>
     */
    CONNECTION_TIMEOUT(14),
    /**
     * <code>MEDIA_FAILURE = 15;</code>
     */
    MEDIA_FAILURE(15),
    /**
     * <code>AGENT_ERROR = 16;</code>
     */
    AGENT_ERROR(16),
    ;

    /**
     * <code>UNKNOWN_REASON = 0;</code>
     */
    public static final int UNKNOWN_REASON_VALUE = 0;
    /**
     * <code>CLIENT_INITIATED = 1;</code>
     */
    public static final int CLIENT_INITIATED_VALUE = 1;
    /**
     * <code>DUPLICATE_IDENTITY = 2;</code>
     */
    public static final int DUPLICATE_IDENTITY_VALUE = 2;
    /**
     * <code>SERVER_SHUTDOWN = 3;</code>
     */
    public static final int SERVER_SHUTDOWN_VALUE = 3;
    /**
     * <code>PARTICIPANT_REMOVED = 4;</code>
     */
    public static final int PARTICIPANT_REMOVED_VALUE = 4;
    /**
     * <code>ROOM_DELETED = 5;</code>
     */
    public static final int ROOM_DELETED_VALUE = 5;
    /**
     * <code>STATE_MISMATCH = 6;</code>
     */
    public static final int STATE_MISMATCH_VALUE = 6;
    /**
     * <code>JOIN_FAILURE = 7;</code>
     */
    public static final int JOIN_FAILURE_VALUE = 7;
    /**
     * <code>MIGRATION = 8;</code>
     */
    public static final int MIGRATION_VALUE = 8;
    /**
     * <code>SIGNAL_CLOSE = 9;</code>
     */
    public static final int SIGNAL_CLOSE_VALUE = 9;
    /**
     * <code>ROOM_CLOSED = 10;</code>
     */
    public static final int ROOM_CLOSED_VALUE = 10;
    /**
     * <code>USER_UNAVAILABLE = 11;</code>
     */
    public static final int USER_UNAVAILABLE_VALUE = 11;
    /**
     * <code>USER_REJECTED = 12;</code>
     */
    public static final int USER_REJECTED_VALUE = 12;
    /**
     * <code>SIP_TRUNK_FAILURE = 13;</code>
     */
    public static final int SIP_TRUNK_FAILURE_VALUE = 13;
    /**
     * <code>CONNECTION_TIMEOUT = 14;</code>
     */
    public static final int CONNECTION_TIMEOUT_VALUE = 14;
    /**
     * <code>MEDIA_FAILURE = 15;</code>
     */
    public static final int MEDIA_FAILURE_VALUE = 15;
    /**
     * <code>AGENT_ERROR = 16;</code>
     */
    public static final int AGENT_ERROR_VALUE = 16;


    public final int getNumber() {
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static DisconnectReason valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static DisconnectReason forNumber(int value) {
      switch (value) {
        case 0: return UNKNOWN_REASON;
        case 1: return CLIENT_INITIATED;
        case 2: return DUPLICATE_IDENTITY;
        case 3: return SERVER_SHUTDOWN;
        case 4: return PARTICIPANT_REMOVED;
        case 5: return ROOM_DELETED;
        case 6: return STATE_MISMATCH;
        case 7: return JOIN_FAILURE;
        case 8: return MIGRATION;
        case 9: return SIGNAL_CLOSE;
        case 10: return ROOM_CLOSED;
        case 11: return USER_UNAVAILABLE;
        case 12: return USER_REJECTED;
        case 13: return SIP_TRUNK_FAILURE;
        case 14: return CONNECTION_TIMEOUT;
        case 15: return MEDIA_FAILURE;
        case 16: return AGENT_ERROR;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<DisconnectReason>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        DisconnectReason> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<DisconnectReason>() {
            public DisconnectReason findValueByNumber(int number) {
              return DisconnectReason.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return DisconnectReasonVerifier.INSTANCE;
    }

    private static final class DisconnectReasonVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new DisconnectReasonVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return DisconnectReason.forNumber(number) != null;
            }
          };

    private final int value;

    private DisconnectReason(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:livekit.proto.DisconnectReason)
  }

  public interface ParticipantInfoOrBuilder extends
      // @@protoc_insertion_point(interface_extends:livekit.proto.ParticipantInfo)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>optional string sid = 1;</code>
     * @return Whether the sid field is set.
     */
    boolean hasSid();
    /**
     * <code>optional string sid = 1;</code>
     * @return The sid.
     */
    java.lang.String getSid();
    /**
     * <code>optional string sid = 1;</code>
     * @return The bytes for sid.
     */
    com.google.protobuf.ByteString
        getSidBytes();

    /**
     * <code>optional string name = 2;</code>
     * @return Whether the name field is set.
     */
    boolean hasName();
    /**
     * <code>optional string name = 2;</code>
     * @return The name.
     */
    java.lang.String getName();
    /**
     * <code>optional string name = 2;</code>
     * @return The bytes for name.
     */
    com.google.protobuf.ByteString
        getNameBytes();

    /**
     * <code>optional string identity = 3;</code>
     * @return Whether the identity field is set.
     */
    boolean hasIdentity();
    /**
     * <code>optional string identity = 3;</code>
     * @return The identity.
     */
    java.lang.String getIdentity();
    /**
     * <code>optional string identity = 3;</code>
     * @return The bytes for identity.
     */
    com.google.protobuf.ByteString
        getIdentityBytes();

    /**
     * <code>optional .livekit.proto.ParticipantState state = 4;</code>
     * @return Whether the state field is set.
     */
    boolean hasState();
    /**
     * <code>optional .livekit.proto.ParticipantState state = 4;</code>
     * @return The state.
     */
    livekit.proto.Participant.ParticipantState getState();

    /**
     * <code>optional string metadata = 5;</code>
     * @return Whether the metadata field is set.
     */
    boolean hasMetadata();
    /**
     * <code>optional string metadata = 5;</code>
     * @return The metadata.
     */
    java.lang.String getMetadata();
    /**
     * <code>optional string metadata = 5;</code>
     * @return The bytes for metadata.
     */
    com.google.protobuf.ByteString
        getMetadataBytes();

    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    int getAttributesCount();
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    boolean containsAttributes(
        java.lang.String key);
    /**
     * Use {@link #getAttributesMap()} instead.
     */
    @java.lang.Deprecated
    java.util.Map<java.lang.String, java.lang.String>
    getAttributes();
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    java.util.Map<java.lang.String, java.lang.String>
    getAttributesMap();
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    java.lang.String getAttributesOrDefault(
        java.lang.String key,
        java.lang.String defaultValue);
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    java.lang.String getAttributesOrThrow(
        java.lang.String key);

    /**
     * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
     * @return Whether the kind field is set.
     */
    boolean hasKind();
    /**
     * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
     * @return The kind.
     */
    livekit.proto.Participant.ParticipantKind getKind();

    /**
     * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
     * @return Whether the disconnectReason field is set.
     */
    boolean hasDisconnectReason();
    /**
     * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
     * @return The disconnectReason.
     */
    livekit.proto.Participant.DisconnectReason getDisconnectReason();

    /**
     * <code>optional int64 joined_at = 9;</code>
     * @return Whether the joinedAt field is set.
     */
    boolean hasJoinedAt();
    /**
     * <code>optional int64 joined_at = 9;</code>
     * @return The joinedAt.
     */
    long getJoinedAt();

    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @return A list containing the kindDetails.
     */
    java.util.List<livekit.proto.Participant.ParticipantKindDetail> getKindDetailsList();
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @return The count of kindDetails.
     */
    int getKindDetailsCount();
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @param index The index of the element to return.
     * @return The kindDetails at the given index.
     */
    livekit.proto.Participant.ParticipantKindDetail getKindDetails(int index);

    /**
     * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
     * @return Whether the permission field is set.
     */
    boolean hasPermission();
    /**
     * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
     * @return The permission.
     */
    livekit.proto.Participant.ParticipantPermission getPermission();

    /**
     * <code>optional int32 client_protocol = 12;</code>
     * @return Whether the clientProtocol field is set.
     */
    boolean hasClientProtocol();
    /**
     * <code>optional int32 client_protocol = 12;</code>
     * @return The clientProtocol.
     */
    int getClientProtocol();
  }
  /**
   * Protobuf type {@code livekit.proto.ParticipantInfo}
   */
  public  static final class ParticipantInfo extends
      com.google.protobuf.GeneratedMessageLite<
          ParticipantInfo, ParticipantInfo.Builder> implements
      // @@protoc_insertion_point(message_implements:livekit.proto.ParticipantInfo)
      ParticipantInfoOrBuilder {
    private ParticipantInfo() {
      sid_ = "";
      name_ = "";
      identity_ = "";
      metadata_ = "";
      kindDetails_ = emptyIntList();
    }
    private int bitField0_;
    public static final int SID_FIELD_NUMBER = 1;
    private java.lang.String sid_;
    /**
     * <code>optional string sid = 1;</code>
     * @return Whether the sid field is set.
     */
    @java.lang.Override
    public boolean hasSid() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional string sid = 1;</code>
     * @return The sid.
     */
    @java.lang.Override
    public java.lang.String getSid() {
      return sid_;
    }
    /**
     * <code>optional string sid = 1;</code>
     * @return The bytes for sid.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSidBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(sid_);
    }
    /**
     * <code>optional string sid = 1;</code>
     * @param value The sid to set.
     */
    private void setSid(
        java.lang.String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000001;
      sid_ = value;
    }
    /**
     * <code>optional string sid = 1;</code>
     */
    private void clearSid() {
      bitField0_ = (bitField0_ & ~0x00000001);
      sid_ = getDefaultInstance().getSid();
    }
    /**
     * <code>optional string sid = 1;</code>
     * @param value The bytes for sid to set.
     */
    private void setSidBytes(
        com.google.protobuf.ByteString value) {
      sid_ = value.toStringUtf8();
      bitField0_ |= 0x00000001;
    }

    public static final int NAME_FIELD_NUMBER = 2;
    private java.lang.String name_;
    /**
     * <code>optional string name = 2;</code>
     * @return Whether the name field is set.
     */
    @java.lang.Override
    public boolean hasName() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional string name = 2;</code>
     * @return The name.
     */
    @java.lang.Override
    public java.lang.String getName() {
      return name_;
    }
    /**
     * <code>optional string name = 2;</code>
     * @return The bytes for name.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getNameBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(name_);
    }
    /**
     * <code>optional string name = 2;</code>
     * @param value The name to set.
     */
    private void setName(
        java.lang.String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      name_ = value;
    }
    /**
     * <code>optional string name = 2;</code>
     */
    private void clearName() {
      bitField0_ = (bitField0_ & ~0x00000002);
      name_ = getDefaultInstance().getName();
    }
    /**
     * <code>optional string name = 2;</code>
     * @param value The bytes for name to set.
     */
    private void setNameBytes(
        com.google.protobuf.ByteString value) {
      name_ = value.toStringUtf8();
      bitField0_ |= 0x00000002;
    }

    public static final int IDENTITY_FIELD_NUMBER = 3;
    private java.lang.String identity_;
    /**
     * <code>optional string identity = 3;</code>
     * @return Whether the identity field is set.
     */
    @java.lang.Override
    public boolean hasIdentity() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional string identity = 3;</code>
     * @return The identity.
     */
    @java.lang.Override
    public java.lang.String getIdentity() {
      return identity_;
    }
    /**
     * <code>optional string identity = 3;</code>
     * @return The bytes for identity.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getIdentityBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(identity_);
    }
    /**
     * <code>optional string identity = 3;</code>
     * @param value The identity to set.
     */
    private void setIdentity(
        java.lang.String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      identity_ = value;
    }
    /**
     * <code>optional string identity = 3;</code>
     */
    private void clearIdentity() {
      bitField0_ = (bitField0_ & ~0x00000004);
      identity_ = getDefaultInstance().getIdentity();
    }
    /**
     * <code>optional string identity = 3;</code>
     * @param value The bytes for identity to set.
     */
    private void setIdentityBytes(
        com.google.protobuf.ByteString value) {
      identity_ = value.toStringUtf8();
      bitField0_ |= 0x00000004;
    }

    public static final int STATE_FIELD_NUMBER = 4;
    private int state_;
    /**
     * <code>optional .livekit.proto.ParticipantState state = 4;</code>
     * @return Whether the state field is set.
     */
    @java.lang.Override
    public boolean hasState() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional .livekit.proto.ParticipantState state = 4;</code>
     * @return The state.
     */
    @java.lang.Override
    public livekit.proto.Participant.ParticipantState getState() {
      livekit.proto.Participant.ParticipantState result = livekit.proto.Participant.ParticipantState.forNumber(state_);
      return result == null ? livekit.proto.Participant.ParticipantState.PARTICIPANT_STATE_JOINING : result;
    }
    /**
     * <code>optional .livekit.proto.ParticipantState state = 4;</code>
     * @param value The state to set.
     */
    private void setState(livekit.proto.Participant.ParticipantState value) {
      state_ = value.getNumber();
      bitField0_ |= 0x00000008;
    }
    /**
     * <code>optional .livekit.proto.ParticipantState state = 4;</code>
     */
    private void clearState() {
      bitField0_ = (bitField0_ & ~0x00000008);
      state_ = 0;
    }

    public static final int METADATA_FIELD_NUMBER = 5;
    private java.lang.String metadata_;
    /**
     * <code>optional string metadata = 5;</code>
     * @return Whether the metadata field is set.
     */
    @java.lang.Override
    public boolean hasMetadata() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional string metadata = 5;</code>
     * @return The metadata.
     */
    @java.lang.Override
    public java.lang.String getMetadata() {
      return metadata_;
    }
    /**
     * <code>optional string metadata = 5;</code>
     * @return The bytes for metadata.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getMetadataBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(metadata_);
    }
    /**
     * <code>optional string metadata = 5;</code>
     * @param value The metadata to set.
     */
    private void setMetadata(
        java.lang.String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      metadata_ = value;
    }
    /**
     * <code>optional string metadata = 5;</code>
     */
    private void clearMetadata() {
      bitField0_ = (bitField0_ & ~0x00000010);
      metadata_ = getDefaultInstance().getMetadata();
    }
    /**
     * <code>optional string metadata = 5;</code>
     * @param value The bytes for metadata to set.
     */
    private void setMetadataBytes(
        com.google.protobuf.ByteString value) {
      metadata_ = value.toStringUtf8();
      bitField0_ |= 0x00000010;
    }

    private static final class AttributesDefaultEntryHolder {
      static final com.google.protobuf.MapEntryLite<
          java.lang.String, java.lang.String> defaultEntry =
              com.google.protobuf.MapEntryLite
              .<java.lang.String, java.lang.String>newDefaultInstance(
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "");
    }
    private com.google.protobuf.MapFieldLite<
        java.lang.String, java.lang.String> attributes_ =
            com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
    internalGetAttributes() {
      return attributes_;
    }
    private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
    internalGetMutableAttributes() {
      if (!attributes_.isMutable()) {
        attributes_ = attributes_.mutableCopy();
      }
      return attributes_;
    }

    @java.lang.Override

    public int getAttributesCount() {
      return internalGetAttributes().size();
    }
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    @java.lang.Override

    public boolean containsAttributes(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException(); }
      return internalGetAttributes().containsKey(key);
    }
    /**
     * Use {@link #getAttributesMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, java.lang.String> getAttributes() {
      return getAttributesMap();
    }
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    @java.lang.Override

    public java.util.Map<java.lang.String, java.lang.String> getAttributesMap() {
      return java.util.Collections.unmodifiableMap(
          internalGetAttributes());
    }
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    @java.lang.Override

    public java.lang.String getAttributesOrDefault(
        java.lang.String key,
        java.lang.String defaultValue) {
      if (key == null) { throw new NullPointerException(); }
      java.util.Map<java.lang.String, java.lang.String> map =
          internalGetAttributes();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; attributes = 6;</code>
     */
    @java.lang.Override

    public java.lang.String getAttributesOrThrow(
        java.lang.String key) {
      if (key == null) { throw new NullPointerException(); }
      java.util.Map<java.lang.String, java.lang.String> map =
          internalGetAttributes();
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }
    private java.util.Map<java.lang.String, java.lang.String>
    getMutableAttributesMap() {
      return internalGetMutableAttributes();
    }

    public static final int KIND_FIELD_NUMBER = 7;
    private int kind_;
    /**
     * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
     * @return Whether the kind field is set.
     */
    @java.lang.Override
    public boolean hasKind() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
     * @return The kind.
     */
    @java.lang.Override
    public livekit.proto.Participant.ParticipantKind getKind() {
      livekit.proto.Participant.ParticipantKind result = livekit.proto.Participant.ParticipantKind.forNumber(kind_);
      return result == null ? livekit.proto.Participant.ParticipantKind.PARTICIPANT_KIND_STANDARD : result;
    }
    /**
     * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
     * @param value The kind to set.
     */
    private void setKind(livekit.proto.Participant.ParticipantKind value) {
      kind_ = value.getNumber();
      bitField0_ |= 0x00000020;
    }
    /**
     * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
     */
    private void clearKind() {
      bitField0_ = (bitField0_ & ~0x00000020);
      kind_ = 0;
    }

    public static final int DISCONNECT_REASON_FIELD_NUMBER = 8;
    private int disconnectReason_;
    /**
     * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
     * @return Whether the disconnectReason field is set.
     */
    @java.lang.Override
    public boolean hasDisconnectReason() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
     * @return The disconnectReason.
     */
    @java.lang.Override
    public livekit.proto.Participant.DisconnectReason getDisconnectReason() {
      livekit.proto.Participant.DisconnectReason result = livekit.proto.Participant.DisconnectReason.forNumber(disconnectReason_);
      return result == null ? livekit.proto.Participant.DisconnectReason.UNKNOWN_REASON : result;
    }
    /**
     * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
     * @param value The disconnectReason to set.
     */
    private void setDisconnectReason(livekit.proto.Participant.DisconnectReason value) {
      disconnectReason_ = value.getNumber();
      bitField0_ |= 0x00000040;
    }
    /**
     * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
     */
    private void clearDisconnectReason() {
      bitField0_ = (bitField0_ & ~0x00000040);
      disconnectReason_ = 0;
    }

    public static final int JOINED_AT_FIELD_NUMBER = 9;
    private long joinedAt_;
    /**
     * <code>optional int64 joined_at = 9;</code>
     * @return Whether the joinedAt field is set.
     */
    @java.lang.Override
    public boolean hasJoinedAt() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional int64 joined_at = 9;</code>
     * @return The joinedAt.
     */
    @java.lang.Override
    public long getJoinedAt() {
      return joinedAt_;
    }
    /**
     * <code>optional int64 joined_at = 9;</code>
     * @param value The joinedAt to set.
     */
    private void setJoinedAt(long value) {
      bitField0_ |= 0x00000080;
      joinedAt_ = value;
    }
    /**
     * <code>optional int64 joined_at = 9;</code>
     */
    private void clearJoinedAt() {
      bitField0_ = (bitField0_ & ~0x00000080);
      joinedAt_ = 0L;
    }

    public static final int KIND_DETAILS_FIELD_NUMBER = 10;
    private com.google.protobuf.Internal.IntList kindDetails_;
    private static final com.google.protobuf.Internal.ListAdapter.Converter<
        java.lang.Integer, livekit.proto.Participant.ParticipantKindDetail> kindDetails_converter_ =
            new com.google.protobuf.Internal.ListAdapter.Converter<
                java.lang.Integer, livekit.proto.Participant.ParticipantKindDetail>() {
              @java.lang.Override
              public livekit.proto.Participant.ParticipantKindDetail convert(java.lang.Integer from) {
                livekit.proto.Participant.ParticipantKindDetail result = livekit.proto.Participant.ParticipantKindDetail.forNumber(from);
                return result == null ? livekit.proto.Participant.ParticipantKindDetail.PARTICIPANT_KIND_DETAIL_CLOUD_AGENT : result;
              }
            };
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @return A list containing the kindDetails.
     */
    @java.lang.Override
    public java.util.List<livekit.proto.Participant.ParticipantKindDetail> getKindDetailsList() {
      return new com.google.protobuf.Internal.ListAdapter<
          java.lang.Integer, livekit.proto.Participant.ParticipantKindDetail>(kindDetails_, kindDetails_converter_);
    }
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @return The count of kindDetails.
     */
    @java.lang.Override
    public int getKindDetailsCount() {
      return kindDetails_.size();
    }
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @param index The index of the element to return.
     * @return The kindDetails at the given index.
     */
    @java.lang.Override
    public livekit.proto.Participant.ParticipantKindDetail getKindDetails(int index) {
      return kindDetails_converter_.convert(kindDetails_.getInt(index));
    }
    private void ensureKindDetailsIsMutable() {
      com.google.protobuf.Internal.IntList tmp = kindDetails_;
      if (!tmp.isModifiable()) {
        kindDetails_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
      }
    }
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @param index The index to set the value at.
     * @param value The kindDetails to set.
     */
    private void setKindDetails(
        int index, livekit.proto.Participant.ParticipantKindDetail value) {
      value.getClass();
  ensureKindDetailsIsMutable();
      kindDetails_.setInt(index, value.getNumber());
    }
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @param value The kindDetails to add.
     */
    private void addKindDetails(livekit.proto.Participant.ParticipantKindDetail value) {
      value.getClass();
  ensureKindDetailsIsMutable();
      kindDetails_.addInt(value.getNumber());
    }
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     * @param values The kindDetails to add.
     */
    private void addAllKindDetails(
        java.lang.Iterable<? extends livekit.proto.Participant.ParticipantKindDetail> values) {
      ensureKindDetailsIsMutable();
      for (livekit.proto.Participant.ParticipantKindDetail value : values) {
        kindDetails_.addInt(value.getNumber());
      }
    }
    /**
     * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
     */
    private void clearKindDetails() {
      kindDetails_ = emptyIntList();
    }

    public static final int PERMISSION_FIELD_NUMBER = 11;
    private livekit.proto.Participant.ParticipantPermission permission_;
    /**
     * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
     * @return Whether the permission field is set.
     */
    @java.lang.Override
    public boolean hasPermission() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
     * @return The permission.
     */
    @java.lang.Override
    public livekit.proto.Participant.ParticipantPermission getPermission() {
      return permission_ == null ? livekit.proto.Participant.ParticipantPermission.getDefaultInstance() : permission_;
    }
    /**
     * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
     * @param value The permission to set.
     */
    private void setPermission(livekit.proto.Participant.ParticipantPermission value) {
      value.getClass();
  permission_ = value;
      bitField0_ |= 0x00000100;
    }
    /**
     * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergePermission(livekit.proto.Participant.ParticipantPermission value) {
      value.getClass();
  if (permission_ != null &&
          permission_ != livekit.proto.Participant.ParticipantPermission.getDefaultInstance()) {
        permission_ =
          livekit.proto.Participant.ParticipantPermission.newBuilder(permission_).mergeFrom(value).buildPartial();
      } else {
        permission_ = value;
      }
      bitField0_ |= 0x00000100;
    }
    /**
     * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
     */
    private void clearPermission() {  permission_ = null;
      bitField0_ = (bitField0_ & ~0x00000100);
    }

    public static final int CLIENT_PROTOCOL_FIELD_NUMBER = 12;
    private int clientProtocol_;
    /**
     * <code>optional int32 client_protocol = 12;</code>
     * @return Whether the clientProtocol field is set.
     */
    @java.lang.Override
    public boolean hasClientProtocol() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <code>optional int32 client_protocol = 12;</code>
     * @return The clientProtocol.
     */
    @java.lang.Override
    public int getClientProtocol() {
      return clientProtocol_;
    }
    /**
     * <code>optional int32 client_protocol = 12;</code>
     * @param value The clientProtocol to set.
     */
    private void setClientProtocol(int value) {
      bitField0_ |= 0x00000200;
      clientProtocol_ = value;
    }
    /**
     * <code>optional int32 client_protocol = 12;</code>
     */
    private void clearClientProtocol() {
      bitField0_ = (bitField0_ & ~0x00000200);
      clientProtocol_ = 0;
    }

    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantInfo parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.ParticipantInfo parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.ParticipantInfo parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(livekit.proto.Participant.ParticipantInfo prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code livekit.proto.ParticipantInfo}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          livekit.proto.Participant.ParticipantInfo, Builder> implements
        // @@protoc_insertion_point(builder_implements:livekit.proto.ParticipantInfo)
        livekit.proto.Participant.ParticipantInfoOrBuilder {
      // Construct using livekit.proto.Participant.ParticipantInfo.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>optional string sid = 1;</code>
       * @return Whether the sid field is set.
       */
      @java.lang.Override
      public boolean hasSid() {
        return instance.hasSid();
      }
      /**
       * <code>optional string sid = 1;</code>
       * @return The sid.
       */
      @java.lang.Override
      public java.lang.String getSid() {
        return instance.getSid();
      }
      /**
       * <code>optional string sid = 1;</code>
       * @return The bytes for sid.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getSidBytes() {
        return instance.getSidBytes();
      }
      /**
       * <code>optional string sid = 1;</code>
       * @param value The sid to set.
       * @return This builder for chaining.
       */
      public Builder setSid(
          java.lang.String value) {
        copyOnWrite();
        instance.setSid(value);
        return this;
      }
      /**
       * <code>optional string sid = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearSid() {
        copyOnWrite();
        instance.clearSid();
        return this;
      }
      /**
       * <code>optional string sid = 1;</code>
       * @param value The bytes for sid to set.
       * @return This builder for chaining.
       */
      public Builder setSidBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setSidBytes(value);
        return this;
      }

      /**
       * <code>optional string name = 2;</code>
       * @return Whether the name field is set.
       */
      @java.lang.Override
      public boolean hasName() {
        return instance.hasName();
      }
      /**
       * <code>optional string name = 2;</code>
       * @return The name.
       */
      @java.lang.Override
      public java.lang.String getName() {
        return instance.getName();
      }
      /**
       * <code>optional string name = 2;</code>
       * @return The bytes for name.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getNameBytes() {
        return instance.getNameBytes();
      }
      /**
       * <code>optional string name = 2;</code>
       * @param value The name to set.
       * @return This builder for chaining.
       */
      public Builder setName(
          java.lang.String value) {
        copyOnWrite();
        instance.setName(value);
        return this;
      }
      /**
       * <code>optional string name = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearName() {
        copyOnWrite();
        instance.clearName();
        return this;
      }
      /**
       * <code>optional string name = 2;</code>
       * @param value The bytes for name to set.
       * @return This builder for chaining.
       */
      public Builder setNameBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setNameBytes(value);
        return this;
      }

      /**
       * <code>optional string identity = 3;</code>
       * @return Whether the identity field is set.
       */
      @java.lang.Override
      public boolean hasIdentity() {
        return instance.hasIdentity();
      }
      /**
       * <code>optional string identity = 3;</code>
       * @return The identity.
       */
      @java.lang.Override
      public java.lang.String getIdentity() {
        return instance.getIdentity();
      }
      /**
       * <code>optional string identity = 3;</code>
       * @return The bytes for identity.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getIdentityBytes() {
        return instance.getIdentityBytes();
      }
      /**
       * <code>optional string identity = 3;</code>
       * @param value The identity to set.
       * @return This builder for chaining.
       */
      public Builder setIdentity(
          java.lang.String value) {
        copyOnWrite();
        instance.setIdentity(value);
        return this;
      }
      /**
       * <code>optional string identity = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearIdentity() {
        copyOnWrite();
        instance.clearIdentity();
        return this;
      }
      /**
       * <code>optional string identity = 3;</code>
       * @param value The bytes for identity to set.
       * @return This builder for chaining.
       */
      public Builder setIdentityBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setIdentityBytes(value);
        return this;
      }

      /**
       * <code>optional .livekit.proto.ParticipantState state = 4;</code>
       * @return Whether the state field is set.
       */
      @java.lang.Override
      public boolean hasState() {
        return instance.hasState();
      }
      /**
       * <code>optional .livekit.proto.ParticipantState state = 4;</code>
       * @return The state.
       */
      @java.lang.Override
      public livekit.proto.Participant.ParticipantState getState() {
        return instance.getState();
      }
      /**
       * <code>optional .livekit.proto.ParticipantState state = 4;</code>
       * @param value The state to set.
       * @return This builder for chaining.
       */
      public Builder setState(livekit.proto.Participant.ParticipantState value) {
        copyOnWrite();
        instance.setState(value);
        return this;
      }
      /**
       * <code>optional .livekit.proto.ParticipantState state = 4;</code>
       * @return This builder for chaining.
       */
      public Builder clearState() {
        copyOnWrite();
        instance.clearState();
        return this;
      }

      /**
       * <code>optional string metadata = 5;</code>
       * @return Whether the metadata field is set.
       */
      @java.lang.Override
      public boolean hasMetadata() {
        return instance.hasMetadata();
      }
      /**
       * <code>optional string metadata = 5;</code>
       * @return The metadata.
       */
      @java.lang.Override
      public java.lang.String getMetadata() {
        return instance.getMetadata();
      }
      /**
       * <code>optional string metadata = 5;</code>
       * @return The bytes for metadata.
       */
      @java.lang.Override
      public com.google.protobuf.ByteString
          getMetadataBytes() {
        return instance.getMetadataBytes();
      }
      /**
       * <code>optional string metadata = 5;</code>
       * @param value The metadata to set.
       * @return This builder for chaining.
       */
      public Builder setMetadata(
          java.lang.String value) {
        copyOnWrite();
        instance.setMetadata(value);
        return this;
      }
      /**
       * <code>optional string metadata = 5;</code>
       * @return This builder for chaining.
       */
      public Builder clearMetadata() {
        copyOnWrite();
        instance.clearMetadata();
        return this;
      }
      /**
       * <code>optional string metadata = 5;</code>
       * @param value The bytes for metadata to set.
       * @return This builder for chaining.
       */
      public Builder setMetadataBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setMetadataBytes(value);
        return this;
      }


      @java.lang.Override

      public int getAttributesCount() {
        return instance.getAttributesMap().size();
      }
      /**
       * <code>map&lt;string, string&gt; attributes = 6;</code>
       */
      @java.lang.Override

      public boolean containsAttributes(
          java.lang.String key) {
        if (key == null) { throw new NullPointerException(); }
        return instance.getAttributesMap().containsKey(key);
      }

      public Builder clearAttributes() {
        copyOnWrite();
        instance.getMutableAttributesMap().clear();
        return this;
      }
      /**
       * <code>map&lt;string, string&gt; attributes = 6;</code>
       */

      public Builder removeAttributes(
          java.lang.String key) {
        if (key == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.getMutableAttributesMap().remove(key);
        return this;
      }
      /**
       * Use {@link #getAttributesMap()} instead.
       */
      @java.lang.Override
      @java.lang.Deprecated
      public java.util.Map<java.lang.String, java.lang.String> getAttributes() {
        return getAttributesMap();
      }
      /**
       * <code>map&lt;string, string&gt; attributes = 6;</code>
       */
      @java.lang.Override
      public java.util.Map<java.lang.String, java.lang.String> getAttributesMap() {
        return java.util.Collections.unmodifiableMap(
            instance.getAttributesMap());
      }
      /**
       * <code>map&lt;string, string&gt; attributes = 6;</code>
       */
      @java.lang.Override

      public java.lang.String getAttributesOrDefault(
          java.lang.String key,
          java.lang.String defaultValue) {
        if (key == null) { throw new NullPointerException(); }
        java.util.Map<java.lang.String, java.lang.String> map =
            instance.getAttributesMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
      }
      /**
       * <code>map&lt;string, string&gt; attributes = 6;</code>
       */
      @java.lang.Override

      public java.lang.String getAttributesOrThrow(
          java.lang.String key) {
        if (key == null) { throw new NullPointerException(); }
        java.util.Map<java.lang.String, java.lang.String> map =
            instance.getAttributesMap();
        if (!map.containsKey(key)) {
          throw new java.lang.IllegalArgumentException();
        }
        return map.get(key);
      }

      public Builder putAttributes(
          java.lang.String key,
          java.lang.String value) {
        if (key == null) { throw new NullPointerException(); }
        if (value == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.getMutableAttributesMap().put(key, value);
        return this;
      }

      public Builder putAllAttributes(
          java.util.Map<java.lang.String, java.lang.String> values) {
        copyOnWrite();
        instance.getMutableAttributesMap().putAll(values);
        return this;
      }

      /**
       * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
       * @return Whether the kind field is set.
       */
      @java.lang.Override
      public boolean hasKind() {
        return instance.hasKind();
      }
      /**
       * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
       * @return The kind.
       */
      @java.lang.Override
      public livekit.proto.Participant.ParticipantKind getKind() {
        return instance.getKind();
      }
      /**
       * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
       * @param value The kind to set.
       * @return This builder for chaining.
       */
      public Builder setKind(livekit.proto.Participant.ParticipantKind value) {
        copyOnWrite();
        instance.setKind(value);
        return this;
      }
      /**
       * <code>optional .livekit.proto.ParticipantKind kind = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearKind() {
        copyOnWrite();
        instance.clearKind();
        return this;
      }

      /**
       * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
       * @return Whether the disconnectReason field is set.
       */
      @java.lang.Override
      public boolean hasDisconnectReason() {
        return instance.hasDisconnectReason();
      }
      /**
       * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
       * @return The disconnectReason.
       */
      @java.lang.Override
      public livekit.proto.Participant.DisconnectReason getDisconnectReason() {
        return instance.getDisconnectReason();
      }
      /**
       * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
       * @param value The disconnectReason to set.
       * @return This builder for chaining.
       */
      public Builder setDisconnectReason(livekit.proto.Participant.DisconnectReason value) {
        copyOnWrite();
        instance.setDisconnectReason(value);
        return this;
      }
      /**
       * <code>optional .livekit.proto.DisconnectReason disconnect_reason = 8;</code>
       * @return This builder for chaining.
       */
      public Builder clearDisconnectReason() {
        copyOnWrite();
        instance.clearDisconnectReason();
        return this;
      }

      /**
       * <code>optional int64 joined_at = 9;</code>
       * @return Whether the joinedAt field is set.
       */
      @java.lang.Override
      public boolean hasJoinedAt() {
        return instance.hasJoinedAt();
      }
      /**
       * <code>optional int64 joined_at = 9;</code>
       * @return The joinedAt.
       */
      @java.lang.Override
      public long getJoinedAt() {
        return instance.getJoinedAt();
      }
      /**
       * <code>optional int64 joined_at = 9;</code>
       * @param value The joinedAt to set.
       * @return This builder for chaining.
       */
      public Builder setJoinedAt(long value) {
        copyOnWrite();
        instance.setJoinedAt(value);
        return this;
      }
      /**
       * <code>optional int64 joined_at = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearJoinedAt() {
        copyOnWrite();
        instance.clearJoinedAt();
        return this;
      }

      /**
       * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
       * @return A list containing the kindDetails.
       */
      @java.lang.Override
      public java.util.List<livekit.proto.Participant.ParticipantKindDetail> getKindDetailsList() {
        return instance.getKindDetailsList();
      }
      /**
       * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
       * @return The count of kindDetails.
       */
      @java.lang.Override
      public int getKindDetailsCount() {
        return instance.getKindDetailsCount();
      }
      /**
       * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
       * @param index The index of the element to return.
       * @return The kindDetails at the given index.
       */
      @java.lang.Override
      public livekit.proto.Participant.ParticipantKindDetail getKindDetails(int index) {
        return instance.getKindDetails(index);
      }
      /**
       * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
       * @param index The index to set the value at.
       * @param value The kindDetails to set.
       * @return This builder for chaining.
       */
      public Builder setKindDetails(
          int index, livekit.proto.Participant.ParticipantKindDetail value) {
        copyOnWrite();
        instance.setKindDetails(index, value);
        return this;
      }
      /**
       * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
       * @param value The kindDetails to add.
       * @return This builder for chaining.
       */
      public Builder addKindDetails(livekit.proto.Participant.ParticipantKindDetail value) {
        copyOnWrite();
        instance.addKindDetails(value);
        return this;
      }
      /**
       * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
       * @param values The kindDetails to add.
       * @return This builder for chaining.
       */
      public Builder addAllKindDetails(
          java.lang.Iterable<? extends livekit.proto.Participant.ParticipantKindDetail> values) {
        copyOnWrite();
        instance.addAllKindDetails(values);
        return this;
      }
      /**
       * <code>repeated .livekit.proto.ParticipantKindDetail kind_details = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearKindDetails() {
        copyOnWrite();
        instance.clearKindDetails();
        return this;
      }

      /**
       * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
       * @return Whether the permission field is set.
       */
      @java.lang.Override
      public boolean hasPermission() {
        return instance.hasPermission();
      }
      /**
       * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
       * @return The permission.
       */
      @java.lang.Override
      public livekit.proto.Participant.ParticipantPermission getPermission() {
        return instance.getPermission();
      }
      /**
       * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
       * @param value The permission to set.
       * @return This builder for chaining.
       */
      public Builder setPermission(livekit.proto.Participant.ParticipantPermission value) {
        copyOnWrite();
        instance.setPermission(value);
        return this;
        }
      /**
       * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
       */
      public Builder setPermission(
          livekit.proto.Participant.ParticipantPermission.Builder builderForValue) {
        copyOnWrite();
        instance.setPermission(builderForValue.build());
        return this;
      }
      /**
       * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
       */
      public Builder mergePermission(livekit.proto.Participant.ParticipantPermission value) {
        copyOnWrite();
        instance.mergePermission(value);
        return this;
      }
      /**
       * <code>optional .livekit.proto.ParticipantPermission permission = 11;</code>
       */
      public Builder clearPermission() {  copyOnWrite();
        instance.clearPermission();
        return this;
      }

      /**
       * <code>optional int32 client_protocol = 12;</code>
       * @return Whether the clientProtocol field is set.
       */
      @java.lang.Override
      public boolean hasClientProtocol() {
        return instance.hasClientProtocol();
      }
      /**
       * <code>optional int32 client_protocol = 12;</code>
       * @return The clientProtocol.
       */
      @java.lang.Override
      public int getClientProtocol() {
        return instance.getClientProtocol();
      }
      /**
       * <code>optional int32 client_protocol = 12;</code>
       * @param value The clientProtocol to set.
       * @return This builder for chaining.
       */
      public Builder setClientProtocol(int value) {
        copyOnWrite();
        instance.setClientProtocol(value);
        return this;
      }
      /**
       * <code>optional int32 client_protocol = 12;</code>
       * @return This builder for chaining.
       */
      public Builder clearClientProtocol() {
        copyOnWrite();
        instance.clearClientProtocol();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:livekit.proto.ParticipantInfo)
    }
    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new livekit.proto.Participant.ParticipantInfo();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "bitField0_",
              "sid_",
              "name_",
              "identity_",
              "state_",
              livekit.proto.Participant.ParticipantState.internalGetVerifier(),
              "metadata_",
              "attributes_",
              AttributesDefaultEntryHolder.defaultEntry,
              "kind_",
              livekit.proto.Participant.ParticipantKind.internalGetVerifier(),
              "disconnectReason_",
              livekit.proto.Participant.DisconnectReason.internalGetVerifier(),
              "joinedAt_",
              "kindDetails_",
              livekit.proto.Participant.ParticipantKindDetail.internalGetVerifier(),
              "permission_",
              "clientProtocol_",
            };
            java.lang.String info =
                "\u0001\f\u0000\u0001\u0001\f\f\u0001\u0001\n\u0001\u1508\u0000\u0002\u1508\u0001" +
                "\u0003\u1508\u0002\u0004\u1d0c\u0003\u0005\u1508\u0004\u00062\u0007\u1d0c\u0005\b\u1d0c\u0006" +
                "\t\u1502\u0007\n\u081e\u000b\u1409\b\f\u1504\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<livekit.proto.Participant.ParticipantInfo> parser = PARSER;
          if (parser == null) {
            synchronized (livekit.proto.Participant.ParticipantInfo.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<livekit.proto.Participant.ParticipantInfo>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return memoizedIsInitialized;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    // @@protoc_insertion_point(class_scope:livekit.proto.ParticipantInfo)
    private static final livekit.proto.Participant.ParticipantInfo DEFAULT_INSTANCE;
    static {
      ParticipantInfo defaultInstance = new ParticipantInfo();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        ParticipantInfo.class, defaultInstance);
    }

    public static livekit.proto.Participant.ParticipantInfo getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<livekit.proto.Participant.ParticipantInfo> PARSER;

    public static com.google.protobuf.Parser<livekit.proto.Participant.ParticipantInfo> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface OwnedParticipantOrBuilder extends
      // @@protoc_insertion_point(interface_extends:livekit.proto.OwnedParticipant)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
     * @return Whether the handle field is set.
     */
    boolean hasHandle();
    /**
     * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
     * @return The handle.
     */
    livekit.proto.Handle.FfiOwnedHandle getHandle();

    /**
     * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
     * @return Whether the info field is set.
     */
    boolean hasInfo();
    /**
     * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
     * @return The info.
     */
    livekit.proto.Participant.ParticipantInfo getInfo();
  }
  /**
   * Protobuf type {@code livekit.proto.OwnedParticipant}
   */
  public  static final class OwnedParticipant extends
      com.google.protobuf.GeneratedMessageLite<
          OwnedParticipant, OwnedParticipant.Builder> implements
      // @@protoc_insertion_point(message_implements:livekit.proto.OwnedParticipant)
      OwnedParticipantOrBuilder {
    private OwnedParticipant() {
    }
    private int bitField0_;
    public static final int HANDLE_FIELD_NUMBER = 1;
    private livekit.proto.Handle.FfiOwnedHandle handle_;
    /**
     * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
     * @return Whether the handle field is set.
     */
    @java.lang.Override
    public boolean hasHandle() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
     * @return The handle.
     */
    @java.lang.Override
    public livekit.proto.Handle.FfiOwnedHandle getHandle() {
      return handle_ == null ? livekit.proto.Handle.FfiOwnedHandle.getDefaultInstance() : handle_;
    }
    /**
     * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
     * @param value The handle to set.
     */
    private void setHandle(livekit.proto.Handle.FfiOwnedHandle value) {
      value.getClass();
  handle_ = value;
      bitField0_ |= 0x00000001;
    }
    /**
     * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeHandle(livekit.proto.Handle.FfiOwnedHandle value) {
      value.getClass();
  if (handle_ != null &&
          handle_ != livekit.proto.Handle.FfiOwnedHandle.getDefaultInstance()) {
        handle_ =
          livekit.proto.Handle.FfiOwnedHandle.newBuilder(handle_).mergeFrom(value).buildPartial();
      } else {
        handle_ = value;
      }
      bitField0_ |= 0x00000001;
    }
    /**
     * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
     */
    private void clearHandle() {  handle_ = null;
      bitField0_ = (bitField0_ & ~0x00000001);
    }

    public static final int INFO_FIELD_NUMBER = 2;
    private livekit.proto.Participant.ParticipantInfo info_;
    /**
     * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
     * @return Whether the info field is set.
     */
    @java.lang.Override
    public boolean hasInfo() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
     * @return The info.
     */
    @java.lang.Override
    public livekit.proto.Participant.ParticipantInfo getInfo() {
      return info_ == null ? livekit.proto.Participant.ParticipantInfo.getDefaultInstance() : info_;
    }
    /**
     * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
     * @param value The info to set.
     */
    private void setInfo(livekit.proto.Participant.ParticipantInfo value) {
      value.getClass();
  info_ = value;
      bitField0_ |= 0x00000002;
    }
    /**
     * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeInfo(livekit.proto.Participant.ParticipantInfo value) {
      value.getClass();
  if (info_ != null &&
          info_ != livekit.proto.Participant.ParticipantInfo.getDefaultInstance()) {
        info_ =
          livekit.proto.Participant.ParticipantInfo.newBuilder(info_).mergeFrom(value).buildPartial();
      } else {
        info_ = value;
      }
      bitField0_ |= 0x00000002;
    }
    /**
     * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
     */
    private void clearInfo() {  info_ = null;
      bitField0_ = (bitField0_ & ~0x00000002);
    }

    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static livekit.proto.Participant.OwnedParticipant parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.OwnedParticipant parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.OwnedParticipant parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(livekit.proto.Participant.OwnedParticipant prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code livekit.proto.OwnedParticipant}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          livekit.proto.Participant.OwnedParticipant, Builder> implements
        // @@protoc_insertion_point(builder_implements:livekit.proto.OwnedParticipant)
        livekit.proto.Participant.OwnedParticipantOrBuilder {
      // Construct using livekit.proto.Participant.OwnedParticipant.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
       * @return Whether the handle field is set.
       */
      @java.lang.Override
      public boolean hasHandle() {
        return instance.hasHandle();
      }
      /**
       * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
       * @return The handle.
       */
      @java.lang.Override
      public livekit.proto.Handle.FfiOwnedHandle getHandle() {
        return instance.getHandle();
      }
      /**
       * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
       * @param value The handle to set.
       * @return This builder for chaining.
       */
      public Builder setHandle(livekit.proto.Handle.FfiOwnedHandle value) {
        copyOnWrite();
        instance.setHandle(value);
        return this;
        }
      /**
       * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
       */
      public Builder setHandle(
          livekit.proto.Handle.FfiOwnedHandle.Builder builderForValue) {
        copyOnWrite();
        instance.setHandle(builderForValue.build());
        return this;
      }
      /**
       * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
       */
      public Builder mergeHandle(livekit.proto.Handle.FfiOwnedHandle value) {
        copyOnWrite();
        instance.mergeHandle(value);
        return this;
      }
      /**
       * <code>optional .livekit.proto.FfiOwnedHandle handle = 1;</code>
       */
      public Builder clearHandle() {  copyOnWrite();
        instance.clearHandle();
        return this;
      }

      /**
       * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
       * @return Whether the info field is set.
       */
      @java.lang.Override
      public boolean hasInfo() {
        return instance.hasInfo();
      }
      /**
       * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
       * @return The info.
       */
      @java.lang.Override
      public livekit.proto.Participant.ParticipantInfo getInfo() {
        return instance.getInfo();
      }
      /**
       * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
       * @param value The info to set.
       * @return This builder for chaining.
       */
      public Builder setInfo(livekit.proto.Participant.ParticipantInfo value) {
        copyOnWrite();
        instance.setInfo(value);
        return this;
        }
      /**
       * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
       */
      public Builder setInfo(
          livekit.proto.Participant.ParticipantInfo.Builder builderForValue) {
        copyOnWrite();
        instance.setInfo(builderForValue.build());
        return this;
      }
      /**
       * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
       */
      public Builder mergeInfo(livekit.proto.Participant.ParticipantInfo value) {
        copyOnWrite();
        instance.mergeInfo(value);
        return this;
      }
      /**
       * <code>optional .livekit.proto.ParticipantInfo info = 2;</code>
       */
      public Builder clearInfo() {  copyOnWrite();
        instance.clearInfo();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:livekit.proto.OwnedParticipant)
    }
    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new livekit.proto.Participant.OwnedParticipant();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "bitField0_",
              "handle_",
              "info_",
            };
            java.lang.String info =
                "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0002\u0001\u1509\u0000" +
                "\u0002\u1509\u0001";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<livekit.proto.Participant.OwnedParticipant> parser = PARSER;
          if (parser == null) {
            synchronized (livekit.proto.Participant.OwnedParticipant.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<livekit.proto.Participant.OwnedParticipant>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return memoizedIsInitialized;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    // @@protoc_insertion_point(class_scope:livekit.proto.OwnedParticipant)
    private static final livekit.proto.Participant.OwnedParticipant DEFAULT_INSTANCE;
    static {
      OwnedParticipant defaultInstance = new OwnedParticipant();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        OwnedParticipant.class, defaultInstance);
    }

    public static livekit.proto.Participant.OwnedParticipant getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<livekit.proto.Participant.OwnedParticipant> PARSER;

    public static com.google.protobuf.Parser<livekit.proto.Participant.OwnedParticipant> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ParticipantPermissionOrBuilder extends
      // @@protoc_insertion_point(interface_extends:livekit.proto.ParticipantPermission)
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <code>optional bool can_subscribe = 1;</code>
     * @return Whether the canSubscribe field is set.
     */
    boolean hasCanSubscribe();
    /**
     * <code>optional bool can_subscribe = 1;</code>
     * @return The canSubscribe.
     */
    boolean getCanSubscribe();

    /**
     * <code>optional bool can_publish = 2;</code>
     * @return Whether the canPublish field is set.
     */
    boolean hasCanPublish();
    /**
     * <code>optional bool can_publish = 2;</code>
     * @return The canPublish.
     */
    boolean getCanPublish();

    /**
     * <code>optional bool can_publish_data = 3;</code>
     * @return Whether the canPublishData field is set.
     */
    boolean hasCanPublishData();
    /**
     * <code>optional bool can_publish_data = 3;</code>
     * @return The canPublishData.
     */
    boolean getCanPublishData();

    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @return A list containing the canPublishSources.
     */
    java.util.List<livekit.proto.Track.TrackSource> getCanPublishSourcesList();
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @return The count of canPublishSources.
     */
    int getCanPublishSourcesCount();
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @param index The index of the element to return.
     * @return The canPublishSources at the given index.
     */
    livekit.proto.Track.TrackSource getCanPublishSources(int index);

    /**
     * <code>optional bool hidden = 7;</code>
     * @return Whether the hidden field is set.
     */
    boolean hasHidden();
    /**
     * <code>optional bool hidden = 7;</code>
     * @return The hidden.
     */
    boolean getHidden();

    /**
     * <code>optional bool can_update_metadata = 10;</code>
     * @return Whether the canUpdateMetadata field is set.
     */
    boolean hasCanUpdateMetadata();
    /**
     * <code>optional bool can_update_metadata = 10;</code>
     * @return The canUpdateMetadata.
     */
    boolean getCanUpdateMetadata();

    /**
     * <code>optional bool can_subscribe_metrics = 12;</code>
     * @return Whether the canSubscribeMetrics field is set.
     */
    boolean hasCanSubscribeMetrics();
    /**
     * <code>optional bool can_subscribe_metrics = 12;</code>
     * @return The canSubscribeMetrics.
     */
    boolean getCanSubscribeMetrics();

    /**
     * <code>optional bool can_manage_agent_session = 13;</code>
     * @return Whether the canManageAgentSession field is set.
     */
    boolean hasCanManageAgentSession();
    /**
     * <code>optional bool can_manage_agent_session = 13;</code>
     * @return The canManageAgentSession.
     */
    boolean getCanManageAgentSession();
  }
  /**
   * Protobuf type {@code livekit.proto.ParticipantPermission}
   */
  public  static final class ParticipantPermission extends
      com.google.protobuf.GeneratedMessageLite<
          ParticipantPermission, ParticipantPermission.Builder> implements
      // @@protoc_insertion_point(message_implements:livekit.proto.ParticipantPermission)
      ParticipantPermissionOrBuilder {
    private ParticipantPermission() {
      canPublishSources_ = emptyIntList();
    }
    private int bitField0_;
    public static final int CAN_SUBSCRIBE_FIELD_NUMBER = 1;
    private boolean canSubscribe_;
    /**
     * <code>optional bool can_subscribe = 1;</code>
     * @return Whether the canSubscribe field is set.
     */
    @java.lang.Override
    public boolean hasCanSubscribe() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>optional bool can_subscribe = 1;</code>
     * @return The canSubscribe.
     */
    @java.lang.Override
    public boolean getCanSubscribe() {
      return canSubscribe_;
    }
    /**
     * <code>optional bool can_subscribe = 1;</code>
     * @param value The canSubscribe to set.
     */
    private void setCanSubscribe(boolean value) {
      bitField0_ |= 0x00000001;
      canSubscribe_ = value;
    }
    /**
     * <code>optional bool can_subscribe = 1;</code>
     */
    private void clearCanSubscribe() {
      bitField0_ = (bitField0_ & ~0x00000001);
      canSubscribe_ = false;
    }

    public static final int CAN_PUBLISH_FIELD_NUMBER = 2;
    private boolean canPublish_;
    /**
     * <code>optional bool can_publish = 2;</code>
     * @return Whether the canPublish field is set.
     */
    @java.lang.Override
    public boolean hasCanPublish() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>optional bool can_publish = 2;</code>
     * @return The canPublish.
     */
    @java.lang.Override
    public boolean getCanPublish() {
      return canPublish_;
    }
    /**
     * <code>optional bool can_publish = 2;</code>
     * @param value The canPublish to set.
     */
    private void setCanPublish(boolean value) {
      bitField0_ |= 0x00000002;
      canPublish_ = value;
    }
    /**
     * <code>optional bool can_publish = 2;</code>
     */
    private void clearCanPublish() {
      bitField0_ = (bitField0_ & ~0x00000002);
      canPublish_ = false;
    }

    public static final int CAN_PUBLISH_DATA_FIELD_NUMBER = 3;
    private boolean canPublishData_;
    /**
     * <code>optional bool can_publish_data = 3;</code>
     * @return Whether the canPublishData field is set.
     */
    @java.lang.Override
    public boolean hasCanPublishData() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>optional bool can_publish_data = 3;</code>
     * @return The canPublishData.
     */
    @java.lang.Override
    public boolean getCanPublishData() {
      return canPublishData_;
    }
    /**
     * <code>optional bool can_publish_data = 3;</code>
     * @param value The canPublishData to set.
     */
    private void setCanPublishData(boolean value) {
      bitField0_ |= 0x00000004;
      canPublishData_ = value;
    }
    /**
     * <code>optional bool can_publish_data = 3;</code>
     */
    private void clearCanPublishData() {
      bitField0_ = (bitField0_ & ~0x00000004);
      canPublishData_ = false;
    }

    public static final int CAN_PUBLISH_SOURCES_FIELD_NUMBER = 9;
    private com.google.protobuf.Internal.IntList canPublishSources_;
    private static final com.google.protobuf.Internal.ListAdapter.Converter<
        java.lang.Integer, livekit.proto.Track.TrackSource> canPublishSources_converter_ =
            new com.google.protobuf.Internal.ListAdapter.Converter<
                java.lang.Integer, livekit.proto.Track.TrackSource>() {
              @java.lang.Override
              public livekit.proto.Track.TrackSource convert(java.lang.Integer from) {
                livekit.proto.Track.TrackSource result = livekit.proto.Track.TrackSource.forNumber(from);
                return result == null ? livekit.proto.Track.TrackSource.SOURCE_UNKNOWN : result;
              }
            };
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @return A list containing the canPublishSources.
     */
    @java.lang.Override
    public java.util.List<livekit.proto.Track.TrackSource> getCanPublishSourcesList() {
      return new com.google.protobuf.Internal.ListAdapter<
          java.lang.Integer, livekit.proto.Track.TrackSource>(canPublishSources_, canPublishSources_converter_);
    }
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @return The count of canPublishSources.
     */
    @java.lang.Override
    public int getCanPublishSourcesCount() {
      return canPublishSources_.size();
    }
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @param index The index of the element to return.
     * @return The canPublishSources at the given index.
     */
    @java.lang.Override
    public livekit.proto.Track.TrackSource getCanPublishSources(int index) {
      return canPublishSources_converter_.convert(canPublishSources_.getInt(index));
    }
    private void ensureCanPublishSourcesIsMutable() {
      com.google.protobuf.Internal.IntList tmp = canPublishSources_;
      if (!tmp.isModifiable()) {
        canPublishSources_ = com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
      }
    }
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @param index The index to set the value at.
     * @param value The canPublishSources to set.
     */
    private void setCanPublishSources(
        int index, livekit.proto.Track.TrackSource value) {
      value.getClass();
  ensureCanPublishSourcesIsMutable();
      canPublishSources_.setInt(index, value.getNumber());
    }
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @param value The canPublishSources to add.
     */
    private void addCanPublishSources(livekit.proto.Track.TrackSource value) {
      value.getClass();
  ensureCanPublishSourcesIsMutable();
      canPublishSources_.addInt(value.getNumber());
    }
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     * @param values The canPublishSources to add.
     */
    private void addAllCanPublishSources(
        java.lang.Iterable<? extends livekit.proto.Track.TrackSource> values) {
      ensureCanPublishSourcesIsMutable();
      for (livekit.proto.Track.TrackSource value : values) {
        canPublishSources_.addInt(value.getNumber());
      }
    }
    /**
     * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
     */
    private void clearCanPublishSources() {
      canPublishSources_ = emptyIntList();
    }

    public static final int HIDDEN_FIELD_NUMBER = 7;
    private boolean hidden_;
    /**
     * <code>optional bool hidden = 7;</code>
     * @return Whether the hidden field is set.
     */
    @java.lang.Override
    public boolean hasHidden() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>optional bool hidden = 7;</code>
     * @return The hidden.
     */
    @java.lang.Override
    public boolean getHidden() {
      return hidden_;
    }
    /**
     * <code>optional bool hidden = 7;</code>
     * @param value The hidden to set.
     */
    private void setHidden(boolean value) {
      bitField0_ |= 0x00000008;
      hidden_ = value;
    }
    /**
     * <code>optional bool hidden = 7;</code>
     */
    private void clearHidden() {
      bitField0_ = (bitField0_ & ~0x00000008);
      hidden_ = false;
    }

    public static final int CAN_UPDATE_METADATA_FIELD_NUMBER = 10;
    private boolean canUpdateMetadata_;
    /**
     * <code>optional bool can_update_metadata = 10;</code>
     * @return Whether the canUpdateMetadata field is set.
     */
    @java.lang.Override
    public boolean hasCanUpdateMetadata() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>optional bool can_update_metadata = 10;</code>
     * @return The canUpdateMetadata.
     */
    @java.lang.Override
    public boolean getCanUpdateMetadata() {
      return canUpdateMetadata_;
    }
    /**
     * <code>optional bool can_update_metadata = 10;</code>
     * @param value The canUpdateMetadata to set.
     */
    private void setCanUpdateMetadata(boolean value) {
      bitField0_ |= 0x00000010;
      canUpdateMetadata_ = value;
    }
    /**
     * <code>optional bool can_update_metadata = 10;</code>
     */
    private void clearCanUpdateMetadata() {
      bitField0_ = (bitField0_ & ~0x00000010);
      canUpdateMetadata_ = false;
    }

    public static final int CAN_SUBSCRIBE_METRICS_FIELD_NUMBER = 12;
    private boolean canSubscribeMetrics_;
    /**
     * <code>optional bool can_subscribe_metrics = 12;</code>
     * @return Whether the canSubscribeMetrics field is set.
     */
    @java.lang.Override
    public boolean hasCanSubscribeMetrics() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional bool can_subscribe_metrics = 12;</code>
     * @return The canSubscribeMetrics.
     */
    @java.lang.Override
    public boolean getCanSubscribeMetrics() {
      return canSubscribeMetrics_;
    }
    /**
     * <code>optional bool can_subscribe_metrics = 12;</code>
     * @param value The canSubscribeMetrics to set.
     */
    private void setCanSubscribeMetrics(boolean value) {
      bitField0_ |= 0x00000020;
      canSubscribeMetrics_ = value;
    }
    /**
     * <code>optional bool can_subscribe_metrics = 12;</code>
     */
    private void clearCanSubscribeMetrics() {
      bitField0_ = (bitField0_ & ~0x00000020);
      canSubscribeMetrics_ = false;
    }

    public static final int CAN_MANAGE_AGENT_SESSION_FIELD_NUMBER = 13;
    private boolean canManageAgentSession_;
    /**
     * <code>optional bool can_manage_agent_session = 13;</code>
     * @return Whether the canManageAgentSession field is set.
     */
    @java.lang.Override
    public boolean hasCanManageAgentSession() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional bool can_manage_agent_session = 13;</code>
     * @return The canManageAgentSession.
     */
    @java.lang.Override
    public boolean getCanManageAgentSession() {
      return canManageAgentSession_;
    }
    /**
     * <code>optional bool can_manage_agent_session = 13;</code>
     * @param value The canManageAgentSession to set.
     */
    private void setCanManageAgentSession(boolean value) {
      bitField0_ |= 0x00000040;
      canManageAgentSession_ = value;
    }
    /**
     * <code>optional bool can_manage_agent_session = 13;</code>
     */
    private void clearCanManageAgentSession() {
      bitField0_ = (bitField0_ & ~0x00000040);
      canManageAgentSession_ = false;
    }

    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantPermission parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.ParticipantPermission parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static livekit.proto.Participant.ParticipantPermission parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(livekit.proto.Participant.ParticipantPermission prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code livekit.proto.ParticipantPermission}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          livekit.proto.Participant.ParticipantPermission, Builder> implements
        // @@protoc_insertion_point(builder_implements:livekit.proto.ParticipantPermission)
        livekit.proto.Participant.ParticipantPermissionOrBuilder {
      // Construct using livekit.proto.Participant.ParticipantPermission.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <code>optional bool can_subscribe = 1;</code>
       * @return Whether the canSubscribe field is set.
       */
      @java.lang.Override
      public boolean hasCanSubscribe() {
        return instance.hasCanSubscribe();
      }
      /**
       * <code>optional bool can_subscribe = 1;</code>
       * @return The canSubscribe.
       */
      @java.lang.Override
      public boolean getCanSubscribe() {
        return instance.getCanSubscribe();
      }
      /**
       * <code>optional bool can_subscribe = 1;</code>
       * @param value The canSubscribe to set.
       * @return This builder for chaining.
       */
      public Builder setCanSubscribe(boolean value) {
        copyOnWrite();
        instance.setCanSubscribe(value);
        return this;
      }
      /**
       * <code>optional bool can_subscribe = 1;</code>
       * @return This builder for chaining.
       */
      public Builder clearCanSubscribe() {
        copyOnWrite();
        instance.clearCanSubscribe();
        return this;
      }

      /**
       * <code>optional bool can_publish = 2;</code>
       * @return Whether the canPublish field is set.
       */
      @java.lang.Override
      public boolean hasCanPublish() {
        return instance.hasCanPublish();
      }
      /**
       * <code>optional bool can_publish = 2;</code>
       * @return The canPublish.
       */
      @java.lang.Override
      public boolean getCanPublish() {
        return instance.getCanPublish();
      }
      /**
       * <code>optional bool can_publish = 2;</code>
       * @param value The canPublish to set.
       * @return This builder for chaining.
       */
      public Builder setCanPublish(boolean value) {
        copyOnWrite();
        instance.setCanPublish(value);
        return this;
      }
      /**
       * <code>optional bool can_publish = 2;</code>
       * @return This builder for chaining.
       */
      public Builder clearCanPublish() {
        copyOnWrite();
        instance.clearCanPublish();
        return this;
      }

      /**
       * <code>optional bool can_publish_data = 3;</code>
       * @return Whether the canPublishData field is set.
       */
      @java.lang.Override
      public boolean hasCanPublishData() {
        return instance.hasCanPublishData();
      }
      /**
       * <code>optional bool can_publish_data = 3;</code>
       * @return The canPublishData.
       */
      @java.lang.Override
      public boolean getCanPublishData() {
        return instance.getCanPublishData();
      }
      /**
       * <code>optional bool can_publish_data = 3;</code>
       * @param value The canPublishData to set.
       * @return This builder for chaining.
       */
      public Builder setCanPublishData(boolean value) {
        copyOnWrite();
        instance.setCanPublishData(value);
        return this;
      }
      /**
       * <code>optional bool can_publish_data = 3;</code>
       * @return This builder for chaining.
       */
      public Builder clearCanPublishData() {
        copyOnWrite();
        instance.clearCanPublishData();
        return this;
      }

      /**
       * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
       * @return A list containing the canPublishSources.
       */
      @java.lang.Override
      public java.util.List<livekit.proto.Track.TrackSource> getCanPublishSourcesList() {
        return instance.getCanPublishSourcesList();
      }
      /**
       * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
       * @return The count of canPublishSources.
       */
      @java.lang.Override
      public int getCanPublishSourcesCount() {
        return instance.getCanPublishSourcesCount();
      }
      /**
       * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
       * @param index The index of the element to return.
       * @return The canPublishSources at the given index.
       */
      @java.lang.Override
      public livekit.proto.Track.TrackSource getCanPublishSources(int index) {
        return instance.getCanPublishSources(index);
      }
      /**
       * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
       * @param index The index to set the value at.
       * @param value The canPublishSources to set.
       * @return This builder for chaining.
       */
      public Builder setCanPublishSources(
          int index, livekit.proto.Track.TrackSource value) {
        copyOnWrite();
        instance.setCanPublishSources(index, value);
        return this;
      }
      /**
       * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
       * @param value The canPublishSources to add.
       * @return This builder for chaining.
       */
      public Builder addCanPublishSources(livekit.proto.Track.TrackSource value) {
        copyOnWrite();
        instance.addCanPublishSources(value);
        return this;
      }
      /**
       * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
       * @param values The canPublishSources to add.
       * @return This builder for chaining.
       */
      public Builder addAllCanPublishSources(
          java.lang.Iterable<? extends livekit.proto.Track.TrackSource> values) {
        copyOnWrite();
        instance.addAllCanPublishSources(values);
        return this;
      }
      /**
       * <code>repeated .livekit.proto.TrackSource can_publish_sources = 9;</code>
       * @return This builder for chaining.
       */
      public Builder clearCanPublishSources() {
        copyOnWrite();
        instance.clearCanPublishSources();
        return this;
      }

      /**
       * <code>optional bool hidden = 7;</code>
       * @return Whether the hidden field is set.
       */
      @java.lang.Override
      public boolean hasHidden() {
        return instance.hasHidden();
      }
      /**
       * <code>optional bool hidden = 7;</code>
       * @return The hidden.
       */
      @java.lang.Override
      public boolean getHidden() {
        return instance.getHidden();
      }
      /**
       * <code>optional bool hidden = 7;</code>
       * @param value The hidden to set.
       * @return This builder for chaining.
       */
      public Builder setHidden(boolean value) {
        copyOnWrite();
        instance.setHidden(value);
        return this;
      }
      /**
       * <code>optional bool hidden = 7;</code>
       * @return This builder for chaining.
       */
      public Builder clearHidden() {
        copyOnWrite();
        instance.clearHidden();
        return this;
      }

      /**
       * <code>optional bool can_update_metadata = 10;</code>
       * @return Whether the canUpdateMetadata field is set.
       */
      @java.lang.Override
      public boolean hasCanUpdateMetadata() {
        return instance.hasCanUpdateMetadata();
      }
      /**
       * <code>optional bool can_update_metadata = 10;</code>
       * @return The canUpdateMetadata.
       */
      @java.lang.Override
      public boolean getCanUpdateMetadata() {
        return instance.getCanUpdateMetadata();
      }
      /**
       * <code>optional bool can_update_metadata = 10;</code>
       * @param value The canUpdateMetadata to set.
       * @return This builder for chaining.
       */
      public Builder setCanUpdateMetadata(boolean value) {
        copyOnWrite();
        instance.setCanUpdateMetadata(value);
        return this;
      }
      /**
       * <code>optional bool can_update_metadata = 10;</code>
       * @return This builder for chaining.
       */
      public Builder clearCanUpdateMetadata() {
        copyOnWrite();
        instance.clearCanUpdateMetadata();
        return this;
      }

      /**
       * <code>optional bool can_subscribe_metrics = 12;</code>
       * @return Whether the canSubscribeMetrics field is set.
       */
      @java.lang.Override
      public boolean hasCanSubscribeMetrics() {
        return instance.hasCanSubscribeMetrics();
      }
      /**
       * <code>optional bool can_subscribe_metrics = 12;</code>
       * @return The canSubscribeMetrics.
       */
      @java.lang.Override
      public boolean getCanSubscribeMetrics() {
        return instance.getCanSubscribeMetrics();
      }
      /**
       * <code>optional bool can_subscribe_metrics = 12;</code>
       * @param value The canSubscribeMetrics to set.
       * @return This builder for chaining.
       */
      public Builder setCanSubscribeMetrics(boolean value) {
        copyOnWrite();
        instance.setCanSubscribeMetrics(value);
        return this;
      }
      /**
       * <code>optional bool can_subscribe_metrics = 12;</code>
       * @return This builder for chaining.
       */
      public Builder clearCanSubscribeMetrics() {
        copyOnWrite();
        instance.clearCanSubscribeMetrics();
        return this;
      }

      /**
       * <code>optional bool can_manage_agent_session = 13;</code>
       * @return Whether the canManageAgentSession field is set.
       */
      @java.lang.Override
      public boolean hasCanManageAgentSession() {
        return instance.hasCanManageAgentSession();
      }
      /**
       * <code>optional bool can_manage_agent_session = 13;</code>
       * @return The canManageAgentSession.
       */
      @java.lang.Override
      public boolean getCanManageAgentSession() {
        return instance.getCanManageAgentSession();
      }
      /**
       * <code>optional bool can_manage_agent_session = 13;</code>
       * @param value The canManageAgentSession to set.
       * @return This builder for chaining.
       */
      public Builder setCanManageAgentSession(boolean value) {
        copyOnWrite();
        instance.setCanManageAgentSession(value);
        return this;
      }
      /**
       * <code>optional bool can_manage_agent_session = 13;</code>
       * @return This builder for chaining.
       */
      public Builder clearCanManageAgentSession() {
        copyOnWrite();
        instance.clearCanManageAgentSession();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:livekit.proto.ParticipantPermission)
    }
    private byte memoizedIsInitialized = 2;
    @java.lang.Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new livekit.proto.Participant.ParticipantPermission();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "bitField0_",
              "canSubscribe_",
              "canPublish_",
              "canPublishData_",
              "hidden_",
              "canPublishSources_",
              livekit.proto.Track.TrackSource.internalGetVerifier(),
              "canUpdateMetadata_",
              "canSubscribeMetrics_",
              "canManageAgentSession_",
            };
            java.lang.String info =
                "\u0001\b\u0000\u0001\u0001\r\b\u0000\u0001\u0007\u0001\u1507\u0000\u0002\u1507\u0001" +
                "\u0003\u1507\u0002\u0007\u1507\u0003\t\u081e\n\u1507\u0004\f\u1507\u0005\r\u1507\u0006";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<livekit.proto.Participant.ParticipantPermission> parser = PARSER;
          if (parser == null) {
            synchronized (livekit.proto.Participant.ParticipantPermission.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<livekit.proto.Participant.ParticipantPermission>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return memoizedIsInitialized;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        memoizedIsInitialized = arg0 == null ? (byte) 0 : (byte) 1;
        return null;
      }
      }
      throw new UnsupportedOperationException();
    }


    // @@protoc_insertion_point(class_scope:livekit.proto.ParticipantPermission)
    private static final livekit.proto.Participant.ParticipantPermission DEFAULT_INSTANCE;
    static {
      ParticipantPermission defaultInstance = new ParticipantPermission();
      DEFAULT_INSTANCE = defaultInstance;
      com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        ParticipantPermission.class, defaultInstance);
    }

    public static livekit.proto.Participant.ParticipantPermission getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<livekit.proto.Participant.ParticipantPermission> PARSER;

    public static com.google.protobuf.Parser<livekit.proto.Participant.ParticipantPermission> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }


  // @@protoc_insertion_point(outer_class_scope)
}
