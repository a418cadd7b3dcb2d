// Stand-in for the org.webrtc Android package, whose native engine can't load in the JVM.
package org.webrtc;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers remote offers. Observer callbacks run synchronously on the caller's thread. The answer
 * mirrors the offer's media sections; host candidates come from the machine's IPv4 interfaces;
 * ICE reports connected once the local answer is set and a remote candidate is known. No media
 * flows. After close() the observer hears only the signaling change.
 */
public class PeerConnection {
  /**
   * The real enum also has COMPLETED and DISCONNECTED, which this stub never reports.
   */
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  /**
   * Only the answering side's states exist here. The real enum also has local-offer and
   * provisional-answer states.
   */
  public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum SdpSemantics { UNIFIED_PLAN }

  public static class IceServer {
    public final List<String> urls;

    private IceServer(List<String> urls) { this.urls = urls; }
    public static Builder builder(String url) { return new Builder(url); }

    public static class Builder {
      private final String url;

      private Builder(String url) { this.url = url; }
      public IceServer createIceServer() { return new IceServer(Collections.singletonList(url)); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}
    default void onConnectionChange(PeerConnectionState newState) {}
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
    default void onRemoveTrack(RtpReceiver receiver) {}
  }

  private static final String[] DIRECTIONS = {"sendrecv", "sendonly", "recvonly", "inactive"};

  private final Observer observer;
  private final SecureRandom random = new SecureRandom();
  private final String ufrag = hex(2, "");
  private final String pwd = hex(12, "");
  private final String fingerprint = hex(32, ":"); // no DTLS certificate: random bytes in SDP form
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final List<String> mids = new ArrayList<>();
  private List<List<String>> offer; // [0] session lines, then one list per m= section
  private SessionDescription local;
  private SignalingState signaling = SignalingState.STABLE;
  private IceConnectionState ice = IceConnectionState.NEW;

  PeerConnection(Observer observer) { this.observer = observer; }

  /**
   * Only a remote offer in STABLE state is accepted. The real method also takes a remote answer
   * after a local offer, which this stub cannot create since it has no createOffer.
   */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = check("remote", sdp, SessionDescription.Type.OFFER, SignalingState.STABLE);
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    boolean first = offer == null;
    offer = parse(sdp.description);
    mids.clear();
    List<MediaStreamTrack> remoteTracks = new ArrayList<>();
    for (int i = 1; i < offer.size(); i++) {
      List<String> section = offer.get(i);
      String mid = attr(section, "a=mid:");
      mids.add(mid != null ? mid : String.valueOf(i - 1));
      for (String line : section) {
        if (line.startsWith("a=candidate:")) remoteCandidates.add(new IceCandidate(mids.get(i - 1), i - 1, line.substring(2)));
      }
      String msid = attr(section, "a=msid:");
      String id = msid != null ? msid.substring(msid.indexOf(' ') + 1) : "remote" + mids.get(i - 1);
      if (first && direction(section).matches("send.*")) {
        if (section.get(0).startsWith("m=audio")) remoteTracks.add(new AudioTrack(id));
        if (section.get(0).startsWith("m=video")) remoteTracks.add(new VideoTrack(id));
      }
    }
    setSignaling(SignalingState.HAVE_REMOTE_OFFER);
    for (MediaStreamTrack track : remoteTracks) observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
    sdpObserver.onSetSuccess();
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
      sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
      return;
    }
    StringBuilder sdp = new StringBuilder();
    line(sdp, "v=0");
    line(sdp, "o=- " + (random.nextLong() >>> 1) + " 2 IN IP4 127.0.0.1");
    line(sdp, "s=-");
    line(sdp, "t=0 0");
    for (String l : offer.get(0)) if (l.startsWith("a=group:")) line(sdp, l);
    List<RtpSender> unassigned = new ArrayList<>(senders);
    for (int i = 1; i < offer.size(); i++) {
      List<String> section = offer.get(i);
      String[] m = section.get(0).split(" ");
      String kind = m[0].substring(2);
      boolean rejected = m[1].equals("0");
      m[1] = rejected ? "0" : "9";
      line(sdp, String.join(" ", m));
      line(sdp, "c=IN IP4 0.0.0.0");
      line(sdp, "a=mid:" + mids.get(i - 1));
      if (rejected) continue;
      line(sdp, "a=ice-ufrag:" + ufrag);
      line(sdp, "a=ice-pwd:" + pwd);
      line(sdp, "a=fingerprint:sha-256 " + fingerprint);
      line(sdp, "a=setup:active");
      if (kind.equals("audio") || kind.equals("video")) {
        RtpSender sender = null;
        for (RtpSender s : unassigned) {
          if ((s.track() instanceof AudioTrack) == kind.equals("audio")) {
            sender = s;
            break;
          }
        }
        String offered = direction(section);
        boolean receive = offered.startsWith("send");
        boolean send = sender != null && offered.contains("recv");
        line(sdp, "a=" + DIRECTIONS[send ? (receive ? 0 : 1) : (receive ? 2 : 3)]);
        if (send) {
          unassigned.remove(sender);
          String stream = sender.streamIds.isEmpty() ? "-" : sender.streamIds.get(0);
          line(sdp, "a=msid:" + stream + " " + sender.track().id);
        }
      }
      for (String l : section) if (l.matches("a=(rtcp-mux|rtpmap:|fmtp:|rtcp-fb:|sctp-port:).*")) line(sdp, l);
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    String error = check("local", sdp, SessionDescription.Type.ANSWER, SignalingState.HAVE_REMOTE_OFFER);
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    local = sdp;
    setSignaling(SignalingState.STABLE);
    sdpObserver.onSetSuccess();
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    boolean bundled = attr(offer.get(0), "a=group:BUNDLE") != null;
    for (int i = 1; i < offer.size() && (i == 1 || !bundled); i++) {
      for (InetAddress address : hostAddresses()) {
        String candidate = "candidate:" + random.nextInt(Integer.MAX_VALUE) + " 1 udp 2122260223 "
            + address.getHostAddress() + " " + (49152 + random.nextInt(16384))
            + " typ host generation 0 ufrag " + ufrag + " network-id 1";
        observer.onIceCandidate(new IceCandidate(mids.get(i - 1), i - 1, candidate));
      }
    }
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    connectIfReady();
  }

  /** False without a remote offer or when the candidate fits no section. */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (offer == null || signaling == SignalingState.CLOSED || candidate.sdp == null
        || !candidate.sdp.contains("candidate:")) {
      return false;
    }
    boolean noMid = candidate.sdpMid == null || candidate.sdpMid.isEmpty();
    int index = noMid ? candidate.sdpMLineIndex : mids.indexOf(candidate.sdpMid);
    if (index < 0 || index >= mids.size()) return false;
    remoteCandidates.add(candidate);
    connectIfReady();
    return true;
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    boolean added = false;
    for (RtpSender s : senders) added |= s.track() == track;
    if (added || signaling == SignalingState.CLOSED) throw new IllegalStateException("C++ addTrack failed.");
    RtpSender sender = new RtpSender(track, new ArrayList<>(streamIds));
    senders.add(sender);
    if (signaling == SignalingState.STABLE) observer.onRenegotiationNeeded();
    return sender;
  }

  public List<RtpSender> getSenders() { return new ArrayList<>(senders); }

  public boolean removeTrack(RtpSender sender) {
    if (signaling == SignalingState.CLOSED || !senders.remove(sender)) return false;
    if (signaling == SignalingState.STABLE) observer.onRenegotiationNeeded();
    return true;
  }

  public void close() {
    if (signaling == SignalingState.CLOSED) return;
    ice = IceConnectionState.CLOSED;
    setSignaling(SignalingState.CLOSED);
  }

  private void connectIfReady() {
    if (local == null || remoteCandidates.isEmpty() || ice != IceConnectionState.NEW) return;
    setIce(IceConnectionState.CHECKING);
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    setIce(IceConnectionState.CONNECTED);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  private void setIce(IceConnectionState state) {
    ice = state;
    observer.onIceConnectionChange(state);
    observer.onStandardizedIceConnectionChange(state);
  }

  private void setSignaling(SignalingState state) {
    signaling = state;
    observer.onSignalingChange(state);
  }

  private String check(String side, SessionDescription sdp, SessionDescription.Type type,
      SignalingState state) {
    if (sdp == null || parse(sdp.description) == null) return "Failed to parse SessionDescription.";
    if (sdp.type != type || signaling != state) {
      return "Failed to set " + side + " " + sdp.type + " sdp: Called in wrong state: " + signaling;
    }
    return null;
  }

  /** Null unless it is "v=0" SDP with media. */
  private static List<List<String>> parse(String text) {
    if (text == null || !text.startsWith("v=0")) return null;
    List<List<String>> sections = new ArrayList<>();
    sections.add(new ArrayList<>());
    for (String line : text.split("\r?\n")) {
      line = line.trim();
      if (line.isEmpty()) continue;
      if (line.length() < 2 || line.charAt(1) != '=') return null;
      if (line.startsWith("m=")) {
        if (line.split(" ").length < 4) return null;
        sections.add(new ArrayList<>());
      }
      sections.get(sections.size() - 1).add(line);
    }
    return sections.size() > 1 ? sections : null;
  }

  private static String attr(List<String> lines, String prefix) {
    for (String line : lines) if (line.startsWith(prefix)) return line.substring(prefix.length());
    return null;
  }

  private static String direction(List<String> section) {
    for (String d : DIRECTIONS) if (section.contains("a=" + d)) return d;
    return "sendrecv";
  }

  private static void line(StringBuilder sdp, String line) { sdp.append(line).append("\r\n"); }

  private static List<InetAddress> hostAddresses() {
    List<InetAddress> found = new ArrayList<>();
    try {
      for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!n.isUp() || n.isLoopback()) continue;
        for (InetAddress a : Collections.list(n.getInetAddresses())) {
          if (a instanceof Inet4Address) found.add(a);
        }
      }
    } catch (Exception e) {
      // no interface list: loopback below
    }
    if (found.isEmpty()) found.add(InetAddress.getLoopbackAddress());
    return found;
  }

  private String hex(int bytes, String separator) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < bytes; i++) b.append(i > 0 ? separator : "").append(String.format("%02X", random.nextInt(256)));
    return b.toString();
  }
}
