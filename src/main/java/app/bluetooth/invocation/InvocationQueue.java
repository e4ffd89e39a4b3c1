package app.bluetooth.invocation;

import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.os.Handler;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;

import app.core.gateway.GatewayState;
import app.bluetooth.device.ActionRunner;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.Command;
import app.bluetooth.device.CommandWriter;
import app.bluetooth.device.ConflictMonitor;
import app.bluetooth.device.GattEvent;
import app.bluetooth.device.GattEventType;
import app.core.gateway.bluetooth.IdentifyCallback;
import app.bluetooth.device.ResultCallback;
import app.bluetooth.device.command.CommandData;
import app.bluetooth.device.command.CommandRunner;
import app.core.connection.bluetooth.invocation.Invocation;
import app.core.connection.bluetooth.invocation.Invocation.FunctionCode;
import app.core.connection.bluetooth.invocation.InvocationResponseHandler;
import app.cloud.ResultCode;
import app.core.gateway.cloud.StringResponseHandler;
import app.core.gateway.update.GatewayUpdate;
import app.model.TemperatureControl;
import app.model.Role;
import app.model.Scene;
import app.model.Unit;
import app.model.Parameter;
import app.model.SensorParameter;
import app.core.model.CalibrationType;
import app.model.Cell;
import app.model.ControlGroup;
import app.util.BinaryReader;
import app.util.UiUtils;
import app.util.ByteWriter;
import app.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class InvocationQueue extends ActionRunner implements CommandRunner {
   /**
    * Holds invocations queued but not yet flushed, plus flushed ones that still wait for a
    * response. Every read or write goes through synchronized(pending) or snapshotPending, because
    * flushing, response parsing, expiry and rescheduling all touch it.
    */
   public final List<Invocation> pending = new ArrayList<>();
   /**
    * Last sequence number handed out, shared by addToQueue and nextSequence. It is incremented
    * before use and wraps from 255 to 1, so issued values lie in 1..255 and 0 is never issued.
    */
   public int sequence = 0;

   public InvocationQueue(BluetoothConnector connector, BtDevice device) {
      super(connector, device);
   }

   /**
    * Sets only opcode and target. Payload, flags, timeout and handler stay at their defaults until
    * the caller fills them, and origin is assigned later in addToQueue.
    */
   public static Invocation createInvocation(FunctionCode opcode, Object target) {
      Invocation invocation = new Invocation();
      invocation.opcode = opcode;
      invocation.setTarget(target);
      return invocation;
   }

   /**
    * Targets the cell and flushes at once. It is not unique, so it replaces a still-pending resume
    * for the same target.
    */
   @Override
   public void resumeAutomation(Cell cell) {
      this.enqueue(createInvocation(FunctionCode.FunctionResumeAutomation, cell), true);
   }

   /**
    * Each update not yet merged that has a state and a unit collects every other update whose unit
    * differs, whose fixture has the same stateMode and whose state matches. Those are marked
    * merged, and one FunctionSetState is queued for all collected units without flushing. Example:
    * updates for units 4, 9 and 12 in one mode with matching states give one invocation targeting
    * [4, 9, 12], which enqueue then turns into a bitmask run.
    */
   @Override
   public List<GatewayUpdate> collectUpdates() {
      List<GatewayUpdate> updates = super.collectUpdates();
      // The cast requires the inherited collectUpdates to return an ArrayList; any other List type
      // fails here with ClassCastException.
      ArrayList<GatewayUpdate> updateList = (ArrayList<GatewayUpdate>)updates;

      // units in the same mode with matching state are sent together in one invocation
      for(GatewayUpdate update : updateList) {
         if(update.merged) {
            continue;
         }

         ControlGroup state = update.state;
         if(state == null) {
            continue;
         }

         Unit unit = update.unit;
         if(unit == null) {
            continue;
         }

         // When the fixture has a non-zero stateMode, the leading state is changed through
         // writeBits before it is compared with the others and serialized; the other states are
         // compared unchanged.
         int modeIndex = unit.fixtureType.stateMode;
         if(modeIndex != 0) {
            state.writeBits(0, modeIndex, 0L);
         }

         ArrayList<Unit> units = new ArrayList<>();
         units.add(unit);

         for(GatewayUpdate other : updateList) {
            if(update == other || other.merged) {
               continue;
            }

            ControlGroup otherState = other.state;
            if(otherState == null) {
               continue;
            }

            Unit otherUnit = other.unit;
            if(otherUnit != null && unit != otherUnit && modeIndex == otherUnit.fixtureType.stateMode && state.matches(otherState, modeIndex)) {
               units.add(otherUnit);
               other.merged = true;
            }
         }

         Invocation invocation = createInvocation(FunctionCode.FunctionSetState, units);
         invocation.payload = state.toBytes();
         this.enqueue(invocation, false);
      }

      // updates and updateList are the same object, so the caller receives an emptied list once
      // every update has been queued.
      updateList.clear();
      return updates;
   }

   /**
    * Takes every pending invocation out under the lock and hands the batch to a PendingFlushTask
    * posted on the connector's handler. With no connector or handler the list is still cleared,
    * and the taken invocations are not reposted.
    */
   @Override
   public void reschedulePending() {
      List<Invocation> invocations;
      synchronized(this.pending) {
         invocations = this.snapshotPending();
         this.pending.clear();
      }

      BluetoothConnector connector = this.connector;
      Handler handler;
      if(connector != null) {
         handler = connector.handler;
      } else {
         handler = null;
      }

      if(handler != null && !invocations.isEmpty()) {
         handler.post(new PendingFlushTask(invocations));
      }

   }

   /**
    * Unique, so it neither replaces nor is replaced by another pending delete. The network is the
    * target and nodeId goes to setPayloadByte.
    */
   @Override
   public void deleteNode(int nodeId) {
      Invocation invocation = createInvocation(FunctionCode.FunctionDeleteNode, this.network);
      invocation.unique = true;
      invocation.setPayloadByte(nodeId);
      this.enqueue(invocation, true);
   }

   /**
    * Writes every invocation whose flushed flag is still false, as seen in a snapshot, into
    * writers from createWriter(false, 7). When writeTo reports a full writer, that writer is sent
    * and the invocation goes into a fresh one, so one call can produce several writes. lastTime is
    * set to the given time after each send.
    */
   @Override
   public void flushOther(BluetoothGattCharacteristic characteristic, CommandWriter writer, boolean force, long time) {
      ArrayList<Invocation> unflushed = new ArrayList<>();

      for(Invocation invocation : this.snapshotPending()) {
         if(!invocation.flushed) {
            unflushed.add(invocation);
         }
      }

      String message = this + " flushOther invocations " + unflushed.size();
      Log2.debug(message);
      if(!unflushed.isEmpty()) {
         CommandWriter commandWriter = this.createWriter(false, 7);
         boolean written = false;

         for(Invocation invocation : unflushed) {
            message = "flushInvocation: " + invocation;
            Log2.debug(message);
            if(!invocation.writeTo(commandWriter)) {
               // writer is full: send it and continue with a new one
               this.device.writeSignedData(commandWriter, characteristic);
               this.lastTime = time;
               commandWriter = this.createWriter(false, 7);
               invocation.writeTo(commandWriter);
            }

            // Marking flushed keeps later calls from sending it again. An invocation without a
            // handler expects no reply and leaves the pending list now; one with a handler stays
            // until a response or expiry removes it.
            invocation.flushed = true;
            if(invocation.handler == null) {
               this.removePending(invocation);
            }

            written = true;
         }

         // With no unflushed entries the whole block is skipped, so nothing is written and
         // lastTime stays unchanged.
         if(written) {
            this.device.writeSignedData(commandWriter, characteristic);
            this.lastTime = time;
         }
      }

   }

   /**
    * Parses consecutive invocation records until fewer than 9 bytes remain or a read fails, then
    * returns. The 9 bytes are the fixed header: flags, code, origin, target and age (2+1+2+2+2).
    * Only FunctionResponse records act on the queue; others are logged and skipped.
    */
   @Override
   public void receiveInvocations(BinaryReader reader) {
      while(true) {
         Invocation invocation = new Invocation();
         Unit unit = null;
         boolean parsed = true;
         if(reader.available() >= 9) {
            try {
               // header: payload length in bits 0-5, flags in bits 6-10, lifetime in bits 11-14
               int flags = reader.readUnsignedShort();
               // Bit 64 is respond, 128 unique, 256 session and 1024 wide. Bit 512 says an origin
               // handle byte follows the age field. The low six bits give the payload length, so a
               // payload holds at most 63 bytes.
               invocation.respond = (flags & 64) != 0;
               invocation.unique = (flags & 128) != 0;
               invocation.session = (flags & 256) != 0;
               invocation.wide = (flags & 1024) != 0;
               // Masked to 0..255. Codes below 72 index FunctionCode directly. Higher codes up to
               // FunctionTestTrace's offset plus 74 are shifted down by FunctionTestRun's offset.
               // Anything above maps to a null opcode, which the response check below never
               // matches.
               int code = reader.readByte() & 255;
               FunctionCode response = FunctionCode.FunctionResponse;
               FunctionCode opcode;
               if(code >= 0) {
                  FunctionCode testRun = FunctionCode.FunctionTestRun;
                  if(code < 72) {
                     opcode = FunctionCode.values()[code];
                  } else if(code <= FunctionCode.FunctionTestTrace.getCodeOffset() + 74) {
                     opcode = FunctionCode.values()[code - testRun.getCodeOffset()];
                  } else {
                     opcode = null;
                  }
               } else {
                  opcode = null;
               }

               invocation.opcode = opcode;
               invocation.origin = reader.readUnsignedShort();
               invocation.target = reader.readUnsignedShort();
               invocation.lifetime = flags >> 11 & 15;
               invocation.age = reader.readUnsignedShort();
               // When bit 512 is clear, originHandle keeps the default of a new Invocation.
               if((flags & 512) != 0) {
                  invocation.originHandle = reader.readByte() & 255;
               }

               invocation.payload = reader.readBytes(flags & 63);
            } catch (IOException e) {
               Log2.error(invocation + " importFrom: " + e, e);
               parsed = false;
            }
         } else {
            parsed = false;
         }

         if(!parsed) {
            return;
         }

         Log2.debug("invocationReceived: " + invocation);
         // In a response, the high byte of origin is the responding unit's id, and originHandle
         // echoes the low origin byte that addToQueue gave the request. Example: origin 0x0C05
         // with originHandle 42 looks up unit 12 and offers the reply to each pending invocation
         // with a handler whose origin ends in 42. Handlers returning true are removed. A reply
         // from a unit the network does not know is dropped.
         if(invocation.opcode == FunctionCode.FunctionResponse) {
            app.core.model.Unit network = this.network;
            if(network != null) {
               unit = network.findUnitById(invocation.origin >> 8);
            }

            if(unit != null) {
               for(Invocation sent : this.snapshotPending()) {
                  // Each handler gets its own BinaryReader over the payload, so one handler's
                  // reads do not move another's position.
                  byte[] payload = invocation.getPayload();
                  int originHandle = invocation.originHandle;
                  InvocationResponseHandler handler = sent.handler;
                  if(handler != null && (sent.origin & 255) == originHandle ? handler.onResponse(unit, sent, new BinaryReader(payload)) : false) {
                     this.removePending(sent);
                  }
               }
            }
         }
      }
   }

   /**
    * Queues an untargeted identify request that may wait up to 10 seconds for a reply. Because a
    * handler is set, addToQueue sets respond, and IdentifyResponseHandler receives the matched
    * response.
    */
   @Override
   public void identifyInput(IdentifyCallback callback) {
      Invocation invocation = createInvocation(FunctionCode.FunctionIdentifyInput, (Object)null);
      invocation.setTimeout(10000L);
      invocation.setPayloadByte(10);
      invocation.lifetime = 10;
      invocation.handler = new IdentifyResponseHandler(this, callback);
      this.enqueue(invocation, true);
   }

   /**
    * Acts only for users. A state send deferred through resendPending is done now and the flag
    * cleared. For managers, the conflict monitor is refreshed under its lock, and the gateway
    * switches to GatewayStateConflict when the monitor reports a conflict.
    */
   @Override
   public void onRoleChanged() {
      Role role = this.device.getUserRole();
      if(role.includes(Role.RoleUser)) {
         if(this.resendPending) {
            this.sendState();
            this.resendPending = false;
         }

         if(role.includes(Role.RoleManager)) {
            ConflictMonitor monitor = this.monitor;
            if(monitor != null) {
               synchronized(monitor.lock) {
                  monitor.refresh();
               }

               if(monitor.hasConflict()) {
                  this.state = GatewayState.GatewayStateConflict;
               }
            }
         }
      }

   }

   /**
    * Users get their state sent and the authenticated state, and managers also start the conflict
    * monitor. Any other role ends in GatewayStateAccessDenied.
    */
   @Override
   public void onAuthenticated() {
      Role role = this.device.getUserRole();
      if(role.includes(Role.RoleUser)) {
         this.sendState();
         this.state = GatewayState.GatewayStateAuthenticated;
         if(role.includes(Role.RoleManager)) {
            ConflictMonitor monitor = this.monitor;
            if(monitor != null) {
               monitor.start();
            }
         }
      } else {
         this.state = GatewayState.GatewayStateAccessDenied;
      }

   }

   /**
    * Unlike onAuthenticated, this checks no role before starting the monitor. A failed result
    * changes nothing, so the previous gateway state stays.
    */
   @Override
   public void onAuthenticationResult(boolean success) {
      if(success) {
         this.sendState();
         this.state = GatewayState.GatewayStateAuthenticated;
         ConflictMonitor monitor = this.monitor;
         if(monitor != null) {
            monitor.start();
         }
      }

   }

   /**
    * Reads packed unit state records; a reader version below 1 skips the whole message. Each
    * record holds: unit id; flags; a byte whose high nibble is state length minus one and whose
    * low nibble is the mode; optional condition (flag 4), priority (flag 8) and last-on level
    * (flag 16) bytes; the state; and 0..3 padding bytes counted in flag bits 6-7. The state is
    * 1..16 bytes, hence the 4-byte minimum.
    */
   @Override
   public void receiveUnitStates(BinaryReader reader) throws IOException {
      // Stamps slot 8 of the device's connection timing array before those times are logged.
      this.device.times[8] = System.currentTimeMillis();
      this.device.logConnectionTimes();
      if(reader.version() >= 1) {
         while(reader.available() >= 4) {
            int unitId = reader.readByte() & 255;
            int flags = reader.readByte() & 255;
            int lengthAndMode = reader.readByte() & 255;
            // Example: lengthAndMode 0x21 gives a 3-byte (24-bit) state in mode 1. Flags 0x16 mean
            // online, with condition and last-on bytes present, no priority byte, and off.
            int stateLength = (lengthAndMode >> 4 & 15) + 1;
            int condition;
            if((flags & 4) != 0) {
               condition = reader.readByte() & 255;
            } else {
               condition = 0;
            }

            int priority;
            if((flags & 8) != 0) {
               priority = reader.readByte() & 255;
            } else {
               priority = 0;
            }

            int lastOnLevel;
            if((flags & 16) != 0) {
               lastOnLevel = reader.readByte() & 255;
            } else {
               // Without flag 16 the last-on level defaults to 255, which becomes 1.0 after the
               // division below.
               lastOnLevel = 255;
            }

            ControlGroup state = ControlGroup.read(reader, stateLength * 8);

            // skip padding bytes
            for(int skip = flags >> 6 & 3; skip > 0; --skip) {
               reader.readByte();
            }

            BtDevice device = this.device;
            Unit unit;
            if(device.network != null) {
               unit = device.network.findUnitById(unitId);
            } else {
               unit = null;
            }

            boolean online;
            if((flags & 2) != 0) {
               online = true;
            } else {
               online = false;
            }

            if(unit != null) {
               boolean on;
               if((flags & 1) != 0) {
                  on = true;
               } else {
                  on = false;
               }

               unit.setStateFromAir(state, priority, online, on, lengthAndMode >> 0 & 15, condition);
               unit.setLastOnLevel((float)lastOnLevel / 255.0F);
            } else if(!online) {
               this.requestUnitState(unitId, true, 10000);
            }
         }
      }

   }

   @Override
   public void resetNetwork() {
      this.enqueue(createInvocation(FunctionCode.FunctionResetNetwork, this.network), true);
   }

   /**
    * Sends only when a network is loaded and the user role is present, so the role and
    * authentication hooks can call it without checking first.
    */
   @Override
   public void sendState() {
      BtDevice device = this.device;
      if(device.network != null && device.getUserRole().includes(Role.RoleUser)) {
         super.sendState();
      }

   }

   /**
    * Both bytes are narrowed with a plain cast that keeps the low 8 bits, so value 300 is sent as
    * 44.
    */
   @Override
   public void startCalibration(CalibrationType type, Unit unit, int value) {
      byte[] payload = new byte[]{(byte)type.ordinal(), (byte)value};
      Invocation invocation = createInvocation(FunctionCode.FunctionStartCalibration, unit);
      invocation.payload = payload;
      this.enqueue(invocation, true);
   }

   /**
    * mode and seconds are narrowed the same way, so durations above 255 seconds wrap.
    */
   @Override
   public void setMode(int mode, Unit unit, int seconds) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetRadioMode, unit);
      invocation.payload = new byte[]{(byte)mode, (byte)seconds};
      this.enqueue(invocation, true);
   }

   /**
    * Not unique, so this and a pending setLevel on the same cell share opcode and target and
    * replace one another. restoreUnitLevel sends the same payload to a single unit.
    */
   @Override
   public void restoreLevel(Cell cell) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetLevel, cell);
      byte[] payload = new byte[]{(byte)255, (byte)5};
      invocation.payload = payload;
      this.enqueue(invocation, true);
   }

   /**
    * unit must be non-null because its deviceId is read. The request is unique, so repeated
    * transfers to one unit all stay queued. It waits up to 4 seconds, and DaliExecuteCallback gets
    * the device id, the attempts count and callback.
    */
   public void executeDali(byte[] payload, Unit unit, DaliCallback callback, int attempts) {
      Invocation invocation = createInvocation(FunctionCode.FunctionExecuteDALI, unit);
      invocation.unique = true;
      invocation.payload = payload;
      invocation.setTimeout(4000L);
      int deviceId = unit.deviceId;
      invocation.handler = new DaliExecuteCallback(this, deviceId, attempts, unit, callback);
      this.enqueue(invocation, true);
   }

   @Override
   public void restoreUnitLevel(Unit unit) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetLevel, unit);
      byte[] payload = new byte[]{(byte)255, (byte)5};
      invocation.payload = payload;
      this.enqueue(invocation, true);
   }

   /**
    * Routes an invocation by its handles list. A null list goes straight to addToQueue and an
    * empty one queues nothing. One unit becomes a plain single target. Several are sorted in place
    * with DeviceIdComparator and cut into runs, each handed to enqueueRange, which comes back here
    * with a copy.
    */
   public final void enqueue(Invocation invocation, boolean flush) {
      List units = invocation.handles;
      if(units != null) {
         if(units.size() > 1) {
            // split the sorted units into ranges whose device ids fit into one bitmask payload
            Collections.sort(units, DeviceIdComparator.INSTANCE);
            // A run spans fewer than maxSpan device ids: 32 minus the payload and one first-id
            // byte, counted in bits. Example with a 1-byte payload: maxSpan is 240, and sorted ids
            // 3, 10, 250, 260 split at 250 (250 - 3 >= 240) into runs 3..10 and 250..260. A
            // payload of 31 bytes or more makes maxSpan zero or negative, so every unit is split
            // off alone.
            int maxSpan = (32 - (invocation.getPayload().length + 1)) * 8;
            int firstId = ((Unit)units.get(0)).deviceId;
            Iterator iterator = units.iterator();
            int lastId = firstId;
            int start = 0;
            int index = -1;

            while(iterator.hasNext()) {
               Unit unit = (Unit)iterator.next();
               index++;
               int deviceId = unit.deviceId;
               // Queues the run before the current unit. If maxSpan is not positive, the first
               // unit already splits, giving the empty run 0..-1 that enqueueRange ignores.
               if(deviceId - firstId >= maxSpan) {
                  this.enqueueRange(units, start, index - 1, firstId, lastId, flush, invocation);
                  start = index;
                  firstId = deviceId;
               }

               lastId = deviceId;
            }

            this.enqueueRange(units, start, index, firstId, lastId, flush, invocation);
            return;
         }

         if(units.size() != 1) {
            return;
         }

         // A single unit is sent as an ordinary targeted invocation. Clearing unique lets it
         // replace an older pending one with the same opcode and target.
         invocation.unique = false;
         invocation.setTarget(units.get(0));
      }

      this.addToQueue(invocation, flush);
   }

   /**
    * value is scaled to 0..255 and rounded without clamping, so 0.5 becomes 128 because 127.5
    * rounds up.
    */
   @Override
   public void setVertical(float value, Cell cell) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetVertical, cell);
      invocation.setPayloadByte(Math.round(value * 255.0F));
      this.enqueue(invocation, true);
   }

   /**
    * Invocations with a handler get a 6-second timeout unless one is set, and they always request
    * a response. The sequence search tries at most 256 numbers and takes the first that differs
    * from every pending invocation's low origin byte. If all 255 are taken, the origin is left as
    * it was. Example: sequence 255 with pending origins {1} gives origin 2.
    */
   public final void addToQueue(Invocation invocation, boolean flush) {
      if(invocation.handler != null) {
         if(invocation.timeout == 0L) {
            invocation.setTimeout(6000L);
         }

         invocation.respond = true;
      }

      // pick the next sequence number not used by a pending invocation
      synchronized(this.pending) {
         for(int attempt = 0; attempt < 256; attempt++) {
            if(++this.sequence > 255) {
               this.sequence = 1;
            }

            boolean used = false;
            for(Invocation other : this.pending) {
               if((other.origin & 255) == this.sequence) {
                  used = true;
                  break;
               }
            }

            if(!used) {
               invocation.origin = this.sequence & 255;
               break;
            }
         }
      }

      synchronized(this.pending) {
         if(!invocation.unique) {
            // a newer non-unique invocation replaces older ones of the same kind and target
            for(Invocation other : this.snapshotPending()) {
               if(other != null && !invocation.unique && !other.unique && invocation.opcode == other.opcode && invocation.target == other.target) {
                  this.removePending(other);
               }
            }
         }

         synchronized(this.pending) {
            this.pending.add(invocation);
         }
      }

      if(flush) {
         this.flush();
      }
   }

   @Override
   public void setTemperature(int kelvin, Cell cell) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetTemperature, cell);
      invocation.setPayloadByte(TemperatureControl.encodeKelvin(kelvin));
      this.enqueue(invocation, true);
   }

   /**
    * Builds one copy of invocation for units[start..end] with the same flags, origin, opcode,
    * payload, lifetime and shared handler. It is always unique, so runs of the same request do not
    * replace each other. A single unit becomes the copy's target. Otherwise the payload gets the
    * first id and a bitmask appended, and the target carries the original payload length in its
    * high byte and 11 in the low byte. The copy then goes back through enqueue.
    */
   public final void enqueueRange(List<Unit> units, int start, int end, int firstId, int lastId, boolean flush, Invocation invocation) {
      if(end < start) {
         return;
      }

      Invocation copy = new Invocation();
      copy.wide = invocation.wide;
      copy.unique = invocation.unique;
      copy.respond = invocation.respond;
      copy.session = invocation.session;
      copy.origin = invocation.origin;
      copy.originHandle = invocation.originHandle;
      copy.target = invocation.target;
      copy.opcode = invocation.opcode;
      copy.payload = invocation.payload;
      copy.lifetime = invocation.lifetime;
      copy.handler = invocation.handler;
      copy.unique = true;
      if(start == end) {
         copy.setTarget(units.get(start));
      } else {
         // payload is followed by the first device id and a bitmask of the addressed ids
         int maskLength = (lastId - firstId + 1 + 7) / 8;
         int length = invocation.getPayload().length;
         int maskOffset = length + 1;
         byte[] payload = new byte[maskLength + maskOffset];
         if(length > 0) {
            System.arraycopy(invocation.getPayload(), 0, payload, 0, length);
         }

         // firstId is narrowed to one byte, so only its low 8 bits are sent.
         payload[length] = (byte)firstId;

         for(; start <= end; start++) {
            int bit = units.get(start).deviceId - firstId;
            int byteIndex = bit / 8 + maskOffset;
            byte current = payload[byteIndex];
            payload[byteIndex] = (byte)(1 << bit % 8 | current);
         }

         copy.payload = payload;
         copy.target = length << 8 | 11;
      }

      this.enqueue(copy, flush);
   }

   /**
    * Uses the same unclamped 0..255 rounding as setVertical; setWhiteColorBalance below does the
    * same.
    */
   @Override
   public void setWhite(float value, Cell cell) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetWhite, cell);
      invocation.setPayloadByte(Math.round(value * 255.0F));
      this.enqueue(invocation, true);
   }

   @Override
   public void setWhiteColorBalance(float value, Cell cell) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetWhiteColorBalance, cell);
      invocation.setPayloadByte(Math.round(value * 255.0F));
      this.enqueue(invocation, true);
   }

   /**
    * Shares its opcode with restoreLevel and setSceneLevel, so a pending restore on the same cell
    * is replaced by this request.
    */
   @Override
   public void setLevel(float value, Cell cell) {
      Invocation invocation = createInvocation(FunctionCode.FunctionSetLevel, cell);
      invocation.setPayloadByte(Math.round(value * 255.0F));
      this.enqueue(invocation, true);
   }

   /**
    * Keeps only hue and saturation from the HSV form; brightness is dropped. Hue maps to 0..1023
    * in a 16-bit field and saturation to one byte, 3 bytes in all. Example: pure green has hue
    * 120, giving 341 with saturation 255. A failed write logs and queues nothing.
    */
   @Override
   public void setColor(int color, Cell cell) {
      float[] hsv = new float[3];
      Color.colorToHSV(color, hsv);
      float hue = hsv[0] / 360.0F;
      float saturation = hsv[1];
      ByteWriter writer = new ByteWriter(3);

      try {
         writer.writeUInt16(Math.round(hue * 1023.0F));
         writer.writeByte(Math.round(saturation * 255.0F));
      } catch (IOException e) {
         Log2.error(this + " setColor " + color + " failed: " + e, e);
         return;
      }

      byte[] payload = writer.toByteArray();
      Invocation invocation = createInvocation(FunctionCode.FunctionSetColor, cell);
      invocation.payload = payload;
      this.enqueue(invocation, true);
   }

   /**
    * Minimum and maximum are clamped with UiUtils.clamp, and a minimum above the maximum is
    * lowered to it; level is scaled without clamping. Example: minimum 0.8 and maximum 0.5 send
    * 128 for both bounds.
    */
   @Override
   public void setPhysicalLevel(float level, float minimum, float maximum, Unit unit) {
      minimum = UiUtils.clamp(minimum);
      maximum = UiUtils.clamp(maximum);
      if(minimum > maximum) {
         minimum = maximum;
      }

      byte[] payload = new byte[]{(byte)Math.round(level * 255.0F), (byte)Math.round(minimum * 255.0F), (byte)Math.round(maximum * 255.0F)};
      Invocation invocation = createInvocation(FunctionCode.FunctionSetPhysicalLevel, unit);
      invocation.payload = payload;
      this.enqueue(invocation, true);
   }

   /**
    * Each coordinate is clamped and scaled to a 16-bit value, 4 bytes together. A failed write
    * logs and queues nothing.
    */
   @Override
   public void setColorXY(float x, float y, Cell cell) {
      ByteWriter writer = new ByteWriter(4);

      try {
         writer.writeUInt16(Math.round(UiUtils.clamp(x) * 65535.0F));
         writer.writeUInt16(Math.round(UiUtils.clamp(y) * 65535.0F));
      } catch (IOException e) {
         Log2.error(this + " setColorXY failed: " + e, e);
         return;
      }

      byte[] payload = writer.toByteArray();
      Invocation invocation = createInvocation(FunctionCode.FunctionSetColorXY, cell);
      invocation.payload = payload;
      this.enqueue(invocation, true);
   }

   /**
    * Uses the same counter and lock as addToQueue, so command sequence numbers and invocation
    * origins advance together. Unlike addToQueue, it does not skip numbers held by pending
    * invocations.
    */
   @Override
   public int nextSequence() {
      synchronized(this.pending) {
         if(++this.sequence > 255) {
            this.sequence = 1;
         }
         return this.sequence;
      }
   }

   /**
    * Extended packet to the whole network: command type, sequence, then the command data.
    */
   @Override
   public void queueCommand(CommandData command) {
      // Missing command data yields a 2-byte payload. The type ordinal and sequence are each
      // narrowed to one byte, and unique keeps successive commands from replacing each other.
      byte[] data = command.data != null ? command.data.bytes : UiUtils.EMPTY_BYTES;
      byte[] payload = new byte[data.length + 2];
      payload[0] = (byte)command.type.ordinal();
      payload[1] = (byte)command.sequence;
      System.arraycopy(data, 0, payload, 2, data.length);
      Invocation invocation = createInvocation(FunctionCode.FunctionExtPacketSend, this.network);
      invocation.unique = true;
      invocation.payload = payload;
      this.enqueue(invocation, true);
   }

   /**
    * Reports true as soon as the request is queued; delivery is not known at that point.
    */
   @Override
   public boolean identify(Unit unit, int value) {
      Invocation invocation = createInvocation(FunctionCode.FunctionIdentifyDevice, unit);
      invocation.setPayloadByte(value);
      this.enqueue(invocation, true);
      return true;
   }

   @Override
   public void clearOverheat(Unit unit) {
      this.enqueue(createInvocation(FunctionCode.FunctionClearOverheat, unit), true);
   }

   /**
    * Same 0..255 rounding as setLevel, addressed to a scene.
    */
   @Override
   public void setSceneLevel(float level, Scene scene) {
      String message = this + " setLevel " + level + " scene=" + scene;
      Log2.debug(message);
      Invocation invocation = createInvocation(FunctionCode.FunctionSetLevel, scene);
      invocation.setPayloadByte(Math.round(level * 255.0F));
      this.enqueue(invocation, true);
   }

   /**
    * Elements 0 to 7 pick their own opcode; any other element leaves type null and queues nothing.
    * On sends 255 and off sends 0.
    */
   @Override
   public void setElement(Unit unit, int element, boolean on) {
      FunctionCode type = null;
      switch(element) {
         case 0:
            type = FunctionCode.FunctionSetElement0;
            break;
         case 1:
            type = FunctionCode.FunctionSetElement1;
            break;
         case 2:
            type = FunctionCode.FunctionSetElement2;
            break;
         case 3:
            type = FunctionCode.FunctionSetElement3;
            break;
         case 4:
            type = FunctionCode.FunctionSetElement4;
            break;
         case 5:
            type = FunctionCode.FunctionSetElement5;
            break;
         case 6:
            type = FunctionCode.FunctionSetElement6;
            break;
         case 7:
            type = FunctionCode.FunctionSetElement7;
      }

      if(type != null) {
         Invocation invocation = createInvocation(type, unit);
         int value;
         if(on) {
            value = 255;
         } else {
            value = 0;
         }

         invocation.setPayloadByte(value);
         this.enqueue(invocation, true);
      }
   }

   @Override
   public void activateTimers() {
      this.enqueue(createInvocation(FunctionCode.FunctionActivateTimers, this.network), true);
   }

   /**
    * unique keeps reads of different parameters on one unit from collapsing, since they share
    * opcode and target. ParameterReadCallback handles the reply within the 10-second timeout.
    */
   @Override
   public void readParameter(Parameter parameter, Unit unit) {
      Invocation invocation = createInvocation(FunctionCode.FunctionGetParameter, unit);
      invocation.unique = true;
      invocation.setPayloadByte(parameter.id);
      invocation.setTimeout(10000L);
      invocation.handler = new ParameterReadCallback(parameter);
      this.enqueue(invocation, true);
   }

   /**
    * Has no handler, so addToQueue does not ask for a response and flushOther drops it from
    * pending right after sending.
    */
   @Override
   public void readSensor(SensorParameter sensor, Unit unit) {
      Invocation invocation = createInvocation(FunctionCode.FunctionGetSensor, unit);
      invocation.unique = true;
      invocation.setPayloadByte(sensor.code);
      this.enqueue(invocation, true);
   }

   @Override
   public void authenticate(ResultCallback callback) {
      authenticateLink(this.device, callback);
   }

   /**
    * Queues the authentication of the device's link (also for a device that is not the gateway,
    * e.g. before it is unpaired).
    */
   public static void authenticateLink(BtDevice btDevice, ResultCallback callback) {
      // Resolves the auth characteristic when started and aborts if the device lacks it. For a
      // cloud-linked network with a stored key hash, it fetches the restore key from the cloud and
      // passes the result to RestoreKeyCallback; otherwise that callback gets ResultFailed
      // straight away. The outcome arrives later as an Event_wasAuthBySig on the same
      // characteristic.
      Command authCommand = new Command(btDevice) {
         @Override
         public void start(Command command) {
            if((command.chr = command.m_device.findCharacteristic(BluetoothConnector.AUTH_CHARACTERISTIC)) != null) {
               BtDevice runnerDevice = command.m_device;
               CloudConnector cloud = runnerDevice.connector.domain.cloudConnector;
               app.core.model.Unit network = runnerDevice.network;
               byte[] keyHash = runnerDevice.keyHash;
               RestoreKeyCallback restoreCallback = new RestoreKeyCallback(this, command);
               // A missing cloud connector fails here with NullPointerException before any request
               // is built.
               Objects.requireNonNull(cloud);
               if(network != null && network.isCloudLinked() && keyHash != null) {
                  String path = "network/" + network.id + "/restore?hash=" + UiUtils.toHex(keyHash);
                  cloud.sendRequest(path, "retrieveRestoreKey " + path + ": ", network.session, true, "GET", null,
                        CloudConnector.ResponseFormat.String, new StringResponseHandler(restoreCallback));
               } else {
                  restoreCallback.onResult(ResultCode.ResultFailed, null);
               }
            } else {
               abort(command);
            }
         }

         // Reports failure to the callback and then calls closeIfIdle on the device.
         @Override
         public void onTimeout(Command command) {
            ResultCallback resultCallback = command.cb;
            if(resultCallback != null) {
               resultCallback.onResult(false);
            }

            command.m_device.closeIfIdle();
         }

         // Consumes only the auth-by-signature event for this command's characteristic. Status 0
         // counts as success, and returning true marks the event as handled.
         @Override
         public boolean onEvent(Command command, GattEvent event) {
            if(event.characteristic != command.chr) {
               return false;
            }

            if(event.type != GattEventType.Event_wasAuthBySig) {
               return false;
            }

            ResultCallback resultCallback = command.cb;
            if(resultCallback != null) {
               resultCallback.onResult(event.status == 0);
            }

            command.done = true;
            // An authenticated link stays open for the command queued after this one.
            if(event.status != 0) {
               command.m_device.closeIfIdle();
            }
            return true;
         }

         // Completes the action on the device first, then reports failure to the callback and
         // calls closeIfIdle.
         public void abort(Command command) {
            command.m_device.completeAction(command, true);
            ResultCallback resultCallback = command.cb;
            if(resultCallback != null) {
               resultCallback.onResult(false);
            }

            command.m_device.closeIfIdle();
         }
      };
      authCommand.cb = callback;
      authCommand.timeoutMillis = 15000L;
      btDevice.addAction(authCommand);
   }

   /**
    * expireIfDue decides per invocation. Due ones are removed from the live list under the lock,
    * while the loop runs over a snapshot.
    */
   @Override
   public void removeExpired() {
      for(Invocation invocation : this.snapshotPending()) {
         if(invocation.expireIfDue()) {
            synchronized(this.pending) {
               this.pending.remove(invocation);
            }
         }
      }
   }

   /**
    * Returns a copy taken under the lock, so callers can iterate while others add or remove; later
    * changes are not reflected in it.
    */
   public final List<Invocation> snapshotPending() {
      synchronized(this.pending) {
         return new ArrayList<>(this.pending);
      }
   }

   /**
    * Removing an invocation that is no longer in the list does nothing.
    */
   public final void removePending(Invocation invocation) {
      synchronized(this.pending) {
         this.pending.remove(invocation);
      }
   }

   /**
    * Result of one DALI transfer: ok when the unit executed it, with the backward frames it
    * received (may be empty; null when no answer came).
    */
   public interface DaliCallback {
      void onDaliResult(boolean ok, byte[] reply);
   }
}
