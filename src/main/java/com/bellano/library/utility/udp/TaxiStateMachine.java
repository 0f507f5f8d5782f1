/*
 * Drives one rider's taxi request through a fixed set of states, acting as an Android Handler. UI
 * calls come in through performAction. UDP delivery reports, received replies and self-posted
 * timeout messages come in through handleMessage. Each input becomes an Action that run matches
 * against curState to send the next UDP request, notify the listener and move the state. Request
 * methods schedule a delayed timeout message, which a matching reply or a send failure removes.
 * curState, calledTaxi and nearbyTaxiSet are shared by these paths, while addTimedTask keeps a
 * repeating hello going and, during tracking, an info query for the called taxi.
 */
package com.bellano.library.utility.udp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bellano.library.model.taxi.BroadcastTaxiMsg;
import com.bellano.library.model.taxi.CallTaxiMsg;
import com.bellano.library.model.taxi.CallTaxiReturnMsg;
import com.bellano.library.model.taxi.HelloMsg;
import com.bellano.library.model.taxi.QueryInfoMsg;
import com.bellano.library.model.taxi.QueryInfoReturnMsg;
import com.bellano.library.model.taxi.QueryTaxiMsg;
import com.bellano.library.model.taxi.QueryTaxiReturnMsg;
import com.bellano.library.model.taxi.UdpMessage;
import com.bellano.library.model.taxi.UserCancelMsg;
import com.bellano.library.model.taxi.UserConfirmMsg;
import com.bellano.library.model.taxi.UserData;
import com.bellano.library.model.user.MoUserInfo;
import com.bellano.library.utility.WBLocationManager;
import com.bellano.library.utility.WBTaxiConfigure;
import com.bellano.library.utility.WBUserManager;
import com.bellano.library.utility.WBUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public class TaxiStateMachine extends Handler {

    /**
     * Values used as the user type field of outgoing messages and compared with the type of query
     * replies; hellos go out as USER, and queries ask for TAXI.
     */
    public interface UserType {
        int TAXI = 0;
        int USER = 1;
    }

    public interface OnTaxiEventListener {
        /**
         * 叫车无响应
         */
        void onCallTaxiTimeout();

        /**
         * 查询周边出租车无响应
         */
        void onQueryTaxiTimeout();

        /**
         * 更新周边出租车信息
         * @param nearbyTaxis
         */
        void onUpdateNearbyTaxis(List<UserData> nearbyTaxis);

        /**
         * 广播叫车后有出租车响应，等待用户选择
         * @param chosenTaxi
         */
        void onChooseTaxi(UserData chosenTaxi);

        /**
         * 更新所叫出租车的信息
         * @param calledTaxi
         */
        void onUpdateCalledTaxi(UserData calledTaxi);

        /**
         * 确认叫车成功
         * @param confirmedTaxi
         */
        void onConfirmTaxiSucc(UserData confirmedTaxi);

        /**
         * 取消叫车成功
         */
        void onCancelTaxiSucc();

        /**
         * 用户所叫的出租车已取消
         */
        void onTaxiCanceled();

        /**
         * 用户所叫的出租车已消失
         */
        void onTaxiDisappear();

        /**
         * UDP消息发送失败
         * @param msg
         */
        void onUdpMsgSendFail(UdpMessage<?> msg);
    }

    /**
     * Bundle keys read when BROADCAST_TAXI or UNICAST_TAXI is performed: dest and bid as strings,
     * bonus as int, share as boolean; a missing key yields the Bundle default of null, 0 or false.
     */
    public static final String KEY_DEST = "dest";
    public static final String KEY_BONUS = "bonus";
    public static final String KEY_SHARE = "share";
    public static final String KEY_BID = "bid";
    
    /**
     * Message.what codes for the self-posted timeout messages; they must differ from the codes 1,
     * 2 and 3 that handleMessage reads as UDP events, or a timeout would be taken as a UDP report.
     */
    public static final int TIMEOUT_CALL_TAXI = 18;
    
    public static final int TIMEOUT_QUERY_TAXI = 17;
    
    /**
     * Inputs to run: some come from the UI through performAction, the rest are built in
     * handleMessage from UDP events and timeouts.
     */
    public enum ActionCode {
        SEND_MSG_FAIL,
        QUERY_TAXI,
        QUERY_TAXI_RESPONSE,
        QUERY_TAXI_TIMEOUT,
        BROADCAST_TAXI,
        UNICAST_TAXI,
        TAXI_RESPONSE,
        CALL_TAXI_TIMEOUT,
        CONFIRM_TAXI,
        CANCEL_TAXI,
        CONFIRM_TAXI_SUCC,
        CANCEL_TAXI_SUCC,
        TAXI_CANCEL,
        TRACK_TAXI,
        USER_CANCEL
    }
    
    /**
     * New query or call actions are acted on only in IDLE; the other states wait for a reply,
     * timeout or delivery report, and SEND_MSG_FAIL or USER_CANCEL return any state to IDLE.
     */
    public enum State {
        IDLE,
        QUERYING_TAXI,
        BROADCASTING_TAXI,
        CALLING_TAXI,
        USER_CHOOSE,
        TAXI_TRACKING,
    }
    
    /**
     * The type of data depends on code: a Bundle for BROADCAST_TAXI and UNICAST_TAXI, a List of
     * UserData for QUERY_TAXI_RESPONSE, a UserData for TAXI_RESPONSE and TRACK_TAXI, a bid String
     * for CONFIRM_TAXI_SUCC and CANCEL_TAXI_SUCC, and the failed UdpMessage for SEND_MSG_FAIL.
     */
    public class Action {
        ActionCode code;
        Object data;
        
        public Action(ActionCode code) {
            this.code = code;
        }
        
        public Action(ActionCode code, Object data) {
            this.code = code;
            this.data = data;
        }
    }
    
    private State curState = State.IDLE;
    private UdpClient client;
    private WBUserManager userMng;
    private WBTaxiConfigure config;
    
    private List<UserData> nearbyTaxiSet;   // 周边出租车的集合
    private String callTaxiMsgId;
    private UserData calledTaxi;    // 所叫的出租车
    
    /**
     * Holds the runnable from the latest addTimedTask call so removeTimedTask can unschedule it.
     */
    private Runnable timedTask;
    
    /**
     * Both waits are in milliseconds and static, so a setter changes them for every instance,
     * starting with the next request scheduled.
     */
    private static int queryTaxiResponseTimeout = 10 * 1000;  // 查询等待时间：10s
    private static int callTaxiResponseTimeout = 20 * 1000;   // 叫车等待时间：20s

    private OnTaxiEventListener listener;
    
    private static TaxiStateMachine instance;
    
    /**
     * Lazily creates one shared instance from the first Context given; later calls return it and
     * ignore their ctx.
     */
    public static TaxiStateMachine getInstance(Context ctx) {
        if (instance == null) {
            instance = new TaxiStateMachine(ctx);
        }
        return instance;
    }
    
    /**
     * Collaborators are fetched once here, while the login user and the location are read again on
     * every send.
     */
    public TaxiStateMachine(Context ctx) {
        client = UdpClient.instance(ctx);
        userMng = WBUtils.instance(ctx).getUserManager();
        config = WBTaxiConfigure.instance(ctx);
    }
    
    /**
     * The task runs once right away and then every update interval of the taxi settings. It sends
     * a hello on each tick and queries the called taxi only while tracking. removeTimedTask removes
     * only the runnable stored by the latest call.
     */
    public void addTimedTask() {
        timedTask = new Runnable() {
            @Override
            public void run() {
                sayHello();
                switch (getState()) {
                case TAXI_TRACKING:
                    queryTaxiInfo(calledTaxi.getId());
                    break;
                default:
                    break;
                }
                // The interval is read on every tick, so a changed update time applies from the
                // next run; the runnable keeps reposting itself until it is removed.
                postDelayed(this, config.getUpdateTime() * 1000);
            }
        };
        post(timedTask);
    }
    
    public void removeTimedTask() {
        removeCallbacks(timedTask);
    }
    
    /**
     * Codes 1, 2 and 3 carry a UdpMessage under the key data; the timeout codes carry none, so
     * udpMsg is null there and is read only in the UDP cases.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Action action = null;
        UdpMessage<?> udpMsg = (UdpMessage<?>)msg.getData().getSerializable("data");
        switch (msg.what) {
        // Delivery reports matter only for confirms (type 13) and cancels (type 16); each becomes
        // a success action carrying the taxi bid so that run can compare it with calledTaxi.
        case 3: // 消息已送达
            switch (udpMsg.head.getType()) {
            case 13:
                UserConfirmMsg confirmRequest = (UserConfirmMsg)udpMsg.data;
                action = new Action(ActionCode.CONFIRM_TAXI_SUCC, confirmRequest.getBid());
                break;
            case 16:
                UserCancelMsg cancelRequest = (UserCancelMsg)udpMsg.data;
                action = new Action(ActionCode.CANCEL_TAXI_SUCC, cancelRequest.getBid());
                break;
            default:
                break;
            }
            break;
        case 2: // 消息发送失败
            action = new Action(ActionCode.SEND_MSG_FAIL, udpMsg);
            break;
        case 1: // 收到消息
            switch (udpMsg.head.getType()) {
            // Type 6 replies whose type is not TAXI produce no action.
            case 6:
                QueryTaxiReturnMsg queryTaxiReply = (QueryTaxiReturnMsg)udpMsg.data;
                if (queryTaxiReply.type == UserType.TAXI) {
                    action = new Action(ActionCode.QUERY_TAXI_RESPONSE, queryTaxiReply.results);
                }
                break;
            // Type 12 becomes TAXI_RESPONSE whatever the state; run then keeps the taxi or cancels
            // it depending on curState.
            case 12:
                CallTaxiReturnMsg callTaxiReply = (CallTaxiReturnMsg)udpMsg.data;
                action = new Action(ActionCode.TAXI_RESPONSE, callTaxiReply.getInfo());
                break;
            // Type 4 answers queryTaxiInfo; a null info gives no action, whereas an info with a
            // null id later means the taxi disappeared.
            case 4:
                UserData info = ((QueryInfoReturnMsg)udpMsg.data).getInfo();
                if (info != null) {
                    action = new Action(ActionCode.TRACK_TAXI, info);
                }
                break;
            // Type 19 is acted on only when its uid matches the logged-in user's id, ignoring
            // case.
            case 19:
                UserCancelMsg cancelInfo = (UserCancelMsg)udpMsg.data;
                String uid = userMng.getLoginUserData().getId();
                if (uid.equalsIgnoreCase(cancelInfo.getUid())) {
                    action = new Action(ActionCode.TAXI_CANCEL);
                }
                break;
            default:
                break;
            }
            break;
        case TIMEOUT_CALL_TAXI:
            action = new Action(ActionCode.CALL_TAXI_TIMEOUT);
            break;
        case TIMEOUT_QUERY_TAXI:
            action = new Action(ActionCode.QUERY_TAXI_TIMEOUT);
            break;
        default:
            break;
        }
        // run ignores a null action, so unknown codes and filtered replies change nothing.
        run(action);
    }
    
    /**
     * Entry point for UI actions such as QUERY_TAXI, BROADCAST_TAXI, UNICAST_TAXI, CONFIRM_TAXI,
     * CANCEL_TAXI and USER_CANCEL; data is a Bundle for the two call actions and is not read for
     * the others.
     */
    public void performAction(ActionCode code, Object data) {
        Action action = new Action(code, data);
        run(action);
    }
    
    /**
     * Three checks run before the per-state table: a send failure and a user cancel reset any
     * state, and a TAXI_RESPONSE outside the two waiting states is refused; any action a state
     * does not list is ignored.
     */
    private void run(Action action) {
        if (action != null) {
            if (action.code == ActionCode.SEND_MSG_FAIL) {
                if (listener != null) {
                    listener.onUdpMsgSendFail((UdpMessage<?>)action.data);
                }
                // The pending timeout goes too, so that it cannot end a later request.
                removeMessages(TIMEOUT_QUERY_TAXI);
                removeMessages(TIMEOUT_CALL_TAXI);
                curState = State.IDLE;
            } else if (action.code == ActionCode.USER_CANCEL) {
                // 用户取消：解除等待回复的超时任务，设置状态为IDLE
                switch (curState) {
                case QUERYING_TAXI:
                    removeMessages(TIMEOUT_QUERY_TAXI);
                    break;
                case BROADCASTING_TAXI:
                case CALLING_TAXI:
                    removeMessages(TIMEOUT_CALL_TAXI);
                    break;
                default:
                    break;
                }
                curState = State.IDLE;
            // 不在叫车等待状态时收到出租车的回复，则取消该出租车
            } else if (action.code == ActionCode.TAXI_RESPONSE &&
                    (curState != State.CALLING_TAXI && curState != State.BROADCASTING_TAXI)) {
                // Example: after a broadcast, the first responder moves the state to USER_CHOOSE,
                // so a second responder lands here and gets a type 16 cancel; its later delivery
                // report carries its own bid, fails the calledTaxi check below and leaves the
                // state unchanged.
                onCancelTaxi(((UserData)action.data).getId());
            } else {
                switch (curState) {
                case IDLE:
                    switch (action.code) {
                    case QUERY_TAXI:
                        onQueryTaxi();
                        curState = State.QUERYING_TAXI;
                        break;
                    case BROADCAST_TAXI:
                        Bundle bundle = (Bundle)action.data;
                        onBroadcastTaxi(bundle.getString(KEY_DEST), bundle.getInt(KEY_BONUS), bundle.getBoolean(KEY_SHARE));
                        curState = State.BROADCASTING_TAXI;
                        break;
                    case UNICAST_TAXI:
                        bundle = (Bundle)action.data;
                        onUnicastTaxi(bundle.getString(KEY_BID), bundle.getString(KEY_DEST), bundle.getInt(KEY_BONUS), bundle.getBoolean(KEY_SHARE));
                        curState = State.CALLING_TAXI;
                        break;
                    // A late reply or timeout arriving in IDLE, such as a QUERY_TAXI_RESPONSE,
                    // falls through to here and is ignored.
                    default:
                        break;
                    }
                    break;
                case QUERYING_TAXI:
                    switch (action.code) {
                    case QUERY_TAXI_RESPONSE:
                        // Without this removal, the pending timeout could end the next query
                        // early.
                        removeMessages(TIMEOUT_QUERY_TAXI);
                        nearbyTaxiSet = (List<UserData>)action.data;
                        if (listener != null) {
                            listener.onUpdateNearbyTaxis(nearbyTaxiSet);
                        }
                        curState = State.IDLE;
                        break;
                    case QUERY_TAXI_TIMEOUT:
                        if (listener != null) {
                            listener.onQueryTaxiTimeout();
                        }
                        curState = State.IDLE;
                        break;
                    default:
                        break;
                    }
                    break;
                case BROADCASTING_TAXI:
                    switch (action.code) {
                    case TAXI_RESPONSE:
                        // Only the first responder is kept; the state change below sends later
                        // responders through the cancel branch above.
                        removeMessages(TIMEOUT_CALL_TAXI);
                        calledTaxi = (UserData)action.data;
                        if (listener != null) {
                            listener.onChooseTaxi(calledTaxi);
                        }
                        curState = State.USER_CHOOSE;
                        break;
                    case CALL_TAXI_TIMEOUT:
                        if (listener != null) {
                            listener.onCallTaxiTimeout();
                        }
                        curState = State.IDLE;
                        break;
                    default:
                        break;
                    }
                    break;
                case CALLING_TAXI:
                    switch (action.code) {
                    // A direct call needs no choice by the user: the response is confirmed at once
                    // with a type 13 message, and the state stays in CALLING_TAXI until that
                    // message's delivery report.
                    case TAXI_RESPONSE:
                        removeMessages(TIMEOUT_CALL_TAXI);
                        calledTaxi = (UserData)action.data;
                        onConfirmTaxi(calledTaxi.getId());
                        break;
                    case CALL_TAXI_TIMEOUT:
                        if (listener != null) {
                            listener.onCallTaxiTimeout();
                        }
                        curState = State.IDLE;
                        break;
                    // The bid carried by this action is not compared with calledTaxi, so any
                    // delivered confirm moves to tracking.
                    case CONFIRM_TAXI_SUCC:
                        if (listener != null) {
                            listener.onConfirmTaxiSucc(calledTaxi);
                        }
                        curState = State.TAXI_TRACKING;
                        break;
                    default:
                        break;
                    }
                    break;
                case USER_CHOOSE:
                    switch (action.code) {
                    // Confirm and cancel only post the request; the state changes when the
                    // delivery report comes back as CONFIRM_TAXI_SUCC or CANCEL_TAXI_SUCC.
                    case CONFIRM_TAXI:
                        onConfirmTaxi(calledTaxi.getId());
                        break;
                    case CANCEL_TAXI:
                        onCancelTaxi(calledTaxi.getId());
                        break;
                    case CONFIRM_TAXI_SUCC:
                        if (listener != null) {
                            listener.onConfirmTaxiSucc(calledTaxi);
                        }
                        curState = State.TAXI_TRACKING;
                        break;
                    case CANCEL_TAXI_SUCC:
                        // Only a delivered cancel for calledTaxi ends the choice; cancels for
                        // refused responders carry other bids.
                        if (calledTaxi.getId().equals((String)action.data)) {
                            if (listener != null) {
                                listener.onCancelTaxiSucc();
                            }
                            curState = State.IDLE;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case TAXI_TRACKING:
                    switch (action.code) {
                    case CANCEL_TAXI:
                        onCancelTaxi(calledTaxi.getId());
                        break;
                    case CANCEL_TAXI_SUCC:
                        if (calledTaxi.getId().equals((String)action.data)) {
                            if (listener != null) {
                                listener.onCancelTaxiSucc();
                            }
                            curState = State.IDLE;
                        }
                        break;
                    case TAXI_CANCEL:
                        if (listener != null) {
                            listener.onTaxiCanceled();
                        }
                        curState = State.IDLE;
                        break;
                    // Each TRACK_TAXI comes from the timed info query; a reply with an id replaces
                    // calledTaxi, while one without an id ends tracking.
                    case TRACK_TAXI:
                        UserData info = (UserData)action.data;
                        if (info.getId() != null) {
                            calledTaxi = info;
                            if (listener != null) {
                                listener.onUpdateCalledTaxi(calledTaxi);
                            }
                        } else {
                            // The state is already IDLE when onTaxiDisappear runs, so a request
                            // made from that callback is handled as a fresh one.
                            curState = State.IDLE;
                            if (listener != null) {
                                listener.onTaxiDisappear();
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            }   
        }
    }
    
    public State getState() {
        return curState;
    }

    /**
     * Asks for taxis within the configured range and count around the current location, then
     * schedules TIMEOUT_QUERY_TAXI, which a type 6 reply removes if it arrives first.
     */
    public void onQueryTaxi() {
        QueryTaxiMsg data = new QueryTaxiMsg(UserType.TAXI, userMng.getLoginUserData().getId(),
                String.valueOf(WBLocationManager.getCurLocation().getLongitude()), 
                String.valueOf(WBLocationManager.getCurLocation().getLatitude()), 
                config.getRange(), config.getNumCtl());
        client.postMessage(5, true, data);
        sendEmptyMessageDelayed(TIMEOUT_QUERY_TAXI, queryTaxiResponseTimeout);
    }
    
    /**
     * callTaxiMsgId is taken from client.msgId before posting; the reply wait uses
     * callTaxiResponseTimeout, 20000 ms by default.
     */
    public void onBroadcastTaxi(String dest, int bonus, boolean share) {
        callTaxiMsgId = String.valueOf(client.msgId);
        BroadcastTaxiMsg data = new BroadcastTaxiMsg(callTaxiMsgId, userMng.getLoginUserData().getId(),
                String.valueOf(WBLocationManager.getCurLocation().getLongitude()), 
                String.valueOf(WBLocationManager.getCurLocation().getLatitude()), 
                config.getRange(), dest, bonus, share);
        client.postMessage(7, true, data);
        sendEmptyMessageDelayed(TIMEOUT_CALL_TAXI, callTaxiResponseTimeout);
    }
    
    /**
     * Like a broadcast, but addressed to the taxi with the given bid and posted as type 9 without
     * a location.
     */
    public void onUnicastTaxi(String bid, String dest, int bonus, boolean share) {
        callTaxiMsgId = String.valueOf(client.msgId);
        CallTaxiMsg data = new CallTaxiMsg(callTaxiMsgId, userMng.getLoginUserData().getId(), bid, dest, bonus, share);
        client.postMessage(9, true, data);
        sendEmptyMessageDelayed(TIMEOUT_CALL_TAXI, callTaxiResponseTimeout);
    }
    
    /**
     * No timeout is scheduled for confirms or cancels; their outcome is known only from the
     * delivery report or a send failure.
     */
    public void onConfirmTaxi(String bid) {
        UserConfirmMsg data = new UserConfirmMsg(userMng.getLoginUserData().getId(), bid, true);
        client.postMessage(13, true, data);
    }
    
    public void onCancelTaxi(String bid) {
        UserCancelMsg data = new UserCancelMsg(userMng.getLoginUserData().getId(), bid);
        client.postMessage(16, true, data);
    }
    
    /**
     * Sent on every timed tick as a USER with location, local address, name and phone; if the
     * local host cannot be resolved, that tick's hello is skipped silently.
     */
    public void sayHello() {
        try {
            MoUserInfo info = userMng.getLoginUserData();
            HelloMsg data = new HelloMsg(UserType.USER, info.getId(), 
                    String.valueOf(WBLocationManager.getCurLocation().getLongitude()),
                    String.valueOf(WBLocationManager.getCurLocation().getLatitude()), 
                    InetAddress.getLocalHost().getHostAddress(), info.getUserName(),
                    info.getCellphone());
            client.postMessage(1, false, data);
        } catch (UnknownHostException e) {}
    }
    
    /**
     * Its type 4 reply becomes TRACK_TAXI in handleMessage.
     */
    public void queryTaxiInfo(String id) {
        QueryInfoMsg data = new QueryInfoMsg(id);
        client.postMessage(3, false, data);
    }
    
    public static int getCallTaxiResponseTimeout() {
        return callTaxiResponseTimeout;
    }

    /**
     * Takes milliseconds; a wait that is already scheduled keeps its original delay.
     */
    public static void setCallTaxiResponseTimeout(int responseTimeout) {
        TaxiStateMachine.callTaxiResponseTimeout = responseTimeout;
    }

    public static int getQueryTaxiResponseTimeout() {
        return queryTaxiResponseTimeout;
    }

    public static void setQueryTaxiResponseTimeout(int responseTimeout) {
        TaxiStateMachine.queryTaxiResponseTimeout = responseTimeout;
    }

    /**
     * A null listener is allowed, since every callback site checks for it.
     */
    public void setOnTaxiEventListener(OnTaxiEventListener listener) {
        this.listener = listener;
    }
}
