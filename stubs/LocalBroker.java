/*
 * Starts a NameServer on port 9876 and a Broker on 10911 inside this JVM, storing under a new
 * temporary directory in target. It creates a 4-queue topic for each msgframe.properties value
 * whose key ends in .queue or .reply.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * 测试和示例用：在本JVM中启动一次真实的RocketMQ NameServer和Broker，存储在target下，
 * 并创建msgframe.properties中的topic<br>
 */
public final class LocalBroker {

    public static final String NAMESRV = "127.0.0.1:9876";

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // 未设置时NameServer会丢弃Broker注册的topic
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        File store = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "broker").toFile();
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(NAMESRV);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        broker.initialize();
        broker.start();

        Properties cfg = new Properties();
        cfg.load(LocalBroker.class.getClassLoader().getResourceAsStream("msgframe.properties"));
        for (String key : cfg.stringPropertyNames()) {
            if (key.endsWith(".queue") || key.endsWith(".reply")) {
                broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(cfg.getProperty(key).trim(), 4, 4, 6));
            }
        }
        // 立即注册，否则客户端30秒后才得知新topic
        broker.registerBrokerAll(true, false, true);
        started = true;
    }
}
