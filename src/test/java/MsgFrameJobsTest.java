/*
 * JUnit tests that run the plain and transactional clients against a local broker and a consumer
 * service started once per class. They check delivery, ordering, replies and timeouts, resend and
 * handler calls, routing and unknown subjects, and commit, rollback and half-message outcomes.
 * They reuse Example's message builder, listener, executor and its static FAILED and COMPLETED
 * queues, and use ConsumerService.await with a text, a count and a limit in ms to collect
 * deliveries; an empty result within the limit is taken to mean not delivered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.MfProducerInner;
import com.ai.aif.msgframe.MfProducerTxClient;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.SubjectModel;
import com.ai.aif.msgframe.common.route.impl.ConsistentHashStrategy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 两个客户端的各项功能及其所依赖的规则<br>
 */
public class MsgFrameJobsTest {

    /**
     * JUnit creates a new test object for each test, so each test gets fresh client objects.
     */
    private final MfProducerInner producer = new MfProducerInner();

    private final MfProducerTxClient client = new MfProducerTxClient();

    @BeforeClass
    public static void startBroker() throws Exception {
        // Runs once for the class, so all tests share one broker and one set of consumers.
        LocalBroker.start();
        ConsumerService.start("ORDER_Q", "BILL_Q");
    }

    @Test
    public void sendCallsListenerAndDelivers() throws Exception {
        MsgFMessage message = Example.message("inner-send");
        producer.send("ORDER", message, Example.LISTENER);
        // assertSame holds because LISTENER queues the very message object passed to send.
        assertSame(message, Example.COMPLETED.poll(10, TimeUnit.SECONDS));
        assertEquals("ORDER", ConsumerService.await("inner-send", 1, 10000).get(0).getHeaderAttribute("topic"));
    }

    @Test
    public void sendOnewayDelivers() throws Exception {
        producer.sendOneway("ORDER", Example.message("inner-oneway"));
        assertEquals(1, ConsumerService.await("inner-oneway", 1, 10000).size());
    }

    @Test
    public void sendOrderMsgKeepsOrder() throws Exception {
        for (int i = 0; i < 5; i++) {
            producer.sendOrderMsg("ORDER", Example.message("inner-order-" + i), "order-1");
        }
        List<MsgFMessage> received = ConsumerService.await("inner-order-", 5, 10000);
        // Relies on the received list being in delivery order, so five sends with one orderId
        // should come back 0 to 4.
        for (int i = 0; i < 5; i++) {
            assertEquals("inner-order-" + i, received.get(i).getBody());
        }
    }

    @Test
    public void syncSendReturnsReply() throws Exception {
        // The expected reply is the body with reply: in front, as returned by the responding
        // consumer.
        assertEquals("reply:inner-ping", producer.syncSend("ORDER", Example.message("inner-ping")));
    }

    @Test
    public void syncSendWithoutReplyTimesOut() throws Exception {
        try {
            producer.syncSend("SILENT", Example.message("inner-silent"));
            fail();
        } catch (MsgFrameClientException e) {
            // Matches the timeout text thrown by ConsumerModel.receive when no reply arrives in
            // time.
            assertTrue(e.getMessage().contains("超时"));
        }
    }

    @Test
    public void failedSendIsResentThenHandledAndThrown() throws Exception {
        MsgFMessage message = Example.message("inner-broken");
        long start = System.currentTimeMillis();
        try {
            producer.send("BROKEN", message, null);
            fail();
        } catch (MsgFrameClientException e) {
            // resendTimes=2, resenddelay=300
            assertTrue(System.currentTimeMillis() - start >= 600);
        }
        // The handler gets the same object, with center crm and subject BROKEN, so BROKEN is
        // expected to belong to crm.
        Object[] handled = Example.FAILED.poll(5, TimeUnit.SECONDS);
        assertSame(message, handled[0]);
        assertEquals("crm", handled[1]);
        assertEquals("BROKEN", handled[2]);
    }

    @Test
    public void consistentHashKeepsKeyOnOneProducerAndSpreadsKeys() throws Exception {
        SubjectModel order = ContainerModel.getInstance().findDestination("ORDER");
        Set<ProducerModel> used = new HashSet<ProducerModel>();
        for (int i = 0; i < 100; i++) {
            // A new strategy each time still gives the same producer, because the ring is rebuilt
            // deterministically from the producers' names.
            ProducerModel first = new ConsistentHashStrategy().routeProducer(order, null, "key-" + i);
            assertSame(first, new ConsistentHashStrategy().routeProducer(order, null, "key-" + i));
            used.add(first);
        }
        // ORDER is expected to have two addresses, and 100 keys should reach both of them.
        assertEquals(2, used.size());
    }

    @Test(expected = MsgFrameClientException.class)
    public void unknownSubjectIsRefused() throws Exception {
        ContainerModel.getInstance().findDestination("NO_SUCH_SUBJECT");
    }

    @Test
    public void commitDeliversWhatWasSent() throws Exception {
        // Commits first so the transaction starts empty.
        client.commit();
        client.send("ORDER", Example.message("tx-commit-a"));
        client.send("ORDER", Example.message("tx-commit-b"));
        // Before commit nothing should arrive within 1500 ms, showing that send only stages.
        assertTrue(ConsumerService.await("tx-commit-", 1, 1500).isEmpty());
        client.commit();
        assertEquals(2, ConsumerService.await("tx-commit-", 2, 10000).size());
    }

    @Test
    public void orderedSendsArriveInOrderAfterCommit() throws Exception {
        for (int i = 0; i < 3; i++) {
            client.sendOrderMsg("ORDER", Example.message("tx-order-" + i), "order-2");
        }
        client.commit();
        List<MsgFMessage> received = ConsumerService.await("tx-order-", 3, 10000);
        for (int i = 0; i < 3; i++) {
            assertEquals("tx-order-" + i, received.get(i).getBody());
        }
    }

    @Test
    public void rollbackDropsAndNextTransactionWorks() throws Exception {
        // Rolls back first so the transaction starts empty.
        client.rollback();
        client.send("ORDER", Example.message("tx-rolledback"));
        client.rollback();
        client.send("ORDER", Example.message("tx-after-rollback"));
        client.commit();
        assertEquals(1, ConsumerService.await("tx-after-rollback", 1, 10000).size());
        // The rolled-back message must not appear within 1000 ms, while the later committed one
        // must arrive.
        assertTrue(ConsumerService.await("tx-rolledback", 1, 1000).isEmpty());
    }

    @Test
    public void halfMessageFollowsLocalTransaction() throws Exception {
        SendResult committed = client.sendMessageInTransaction("ORDER", Example.message("tx-half-commit"),
                Example.executor(LocalTransactionState.COMMIT_MESSAGE));
        // SEND_OK reports only that the half message was accepted, and delivery is checked
        // separately below.
        assertEquals(SendStatus.SEND_OK, committed.getSendStatus());
        client.sendMessageInTransaction("ORDER", Example.message("tx-half-rollback"),
                Example.executor(LocalTransactionState.ROLLBACK_MESSAGE));
        assertEquals(1, ConsumerService.await("tx-half-commit", 1, 10000).size());
        // The ROLLBACK_MESSAGE executor keeps its half message from ever reaching a consumer.
        assertTrue(ConsumerService.await("tx-half-rollback", 1, 1500).isEmpty());
    }

    @Test
    public void subjectOfAnotherCenterIsRefused() throws Exception {
        client.send("ORDER", Example.message("tx-center-crm"));
        try {
            // BILL is expected to belong to another center than ORDER, and mixing the two in one
            // transaction must fail with a message that names BILL.
            client.send("BILL", Example.message("tx-center-billing"));
            fail();
        } catch (MsgFrameClientException e) {
            assertTrue(e.getMessage().contains("BILL"));
        } finally {
            // Rolls back either way so the staged ORDER message is dropped and the instance is
            // released for other tests.
            client.rollback();
        }
    }
}
