/*
 * Builds the whole Terminal SDK object graph with Dagger and exposes a few of its roots through
 * TerminalComponent getters. A Builder collects module instances, fills in defaults for the
 * optional ones, and refuses to build without a ContextModule and a TerminalModule. The
 * constructor then wires one javax.inject Provider per binding in two passes, initialize and then
 * initialize2, and creates no binding value while doing so. Most providers are wrapped in
 * DoubleCheck, so each value is created once per component on its first get(); a few, such as the
 * rest client, the reader and the mainland URL, are re-created on every get(). A cycle between the
 * BBPOS reader controller, the transaction listener and the combined kernel interface is broken
 * with DelegateFactory placeholders that are filled in later in the same pass.
 */
package com.stripe.stripeterminal.dagger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import com.scottyab.rootbeer.RootBeer;
import com.stripe.bbpos.bbdevice.BBDeviceController;
import com.stripe.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.stripe.core.bbpos.BBPOSBluetoothDiscoveryController;
import com.stripe.core.bbpos.BBPOSBluetoothDiscoveryController_Factory;
import com.stripe.core.bbpos.BBPOSDeviceController;
import com.stripe.core.bbpos.BBPOSDeviceOtaController;
import com.stripe.core.bbpos.BBPOSDeviceOtaController_Factory;
import com.stripe.core.bbpos.BBPOSOtaListener;
import com.stripe.core.bbpos.BBPOSOtaListener_Factory;
import com.stripe.core.bbpos.BBPOSReaderConfigurationUpdateController;
import com.stripe.core.bbpos.BBPOSReaderConfigurationUpdateController_Factory;
import com.stripe.core.bbpos.BBPOSReaderConnectionController;
import com.stripe.core.bbpos.BBPOSReaderConnectionController_Factory;
import com.stripe.core.bbpos.BBPOSReaderController;
import com.stripe.core.bbpos.BBPOSReaderController_Factory;
import com.stripe.core.bbpos.BBPOSReaderInfoController;
import com.stripe.core.bbpos.BBPOSReaderInfoController_Factory;
import com.stripe.core.bbpos.BBPOSReaderUpdateController;
import com.stripe.core.bbpos.BBPOSReaderUpdateController_Factory;
import com.stripe.core.bbpos.BBPOSTransactionListener;
import com.stripe.core.bbpos.BBPOSTransactionListener_Factory;
import com.stripe.core.bbpos.dagger.BBPOSModule;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideBBDeviceControllerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideBBDeviceOTAControllerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideBBPOSDeviceControllerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideBluetoothAdapterFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideBluetoothLeScannerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideConfigurationUpdateControllerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideDiscoveryControllerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideKernelControllerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideReaderControllerFactory;
import com.stripe.core.bbpos.dagger.BBPOSModule_ProvideUpdateControllerFactory;
import com.stripe.core.bbpos.emv.KernelController;
import com.stripe.core.bbpos.emv.KernelController_Factory;
import com.stripe.core.client.dagger.GatorModule;
import com.stripe.core.client.dagger.GatorModule_ProvideCrpcClientFactory;
import com.stripe.core.client.dagger.GatorModule_ProvideGatorApiFactory;
import com.stripe.core.client.dagger.GatorModule_ProvideServiceUrlProviderFactory;
import com.stripe.core.client.rest.MainlandIdempotencyGenerator;
import com.stripe.core.client.rest.MainlandIdempotencyGenerator_Factory;
import com.stripe.core.crpcclient.CrpcClient;
import com.stripe.core.crpcclient.CrpcServiceResolver;
import com.stripe.core.crpcclient.CustomCrpcInterceptor;
import com.stripe.core.device.DeviceInfoRepository;
import com.stripe.core.device.PlatformDeviceInfo;
import com.stripe.core.device.dagger.DeviceInfoModule;
import com.stripe.core.device.dagger.DeviceInfoModule_ProvideDeviceInfoRepositoryFactory;
import com.stripe.core.encoder.EncoderModule;
import com.stripe.core.environment.EnvironmentProvider;
import com.stripe.core.featureflag.FeatureFlagSharedPrefs;
import com.stripe.core.featureflag.FeatureFlagsRepository;
import com.stripe.core.featureflag.FeatureFlagsRepository_Factory;
import com.stripe.core.hardware.DiscoveryController;
import com.stripe.core.hardware.Reader;
import com.stripe.core.hardware.ReaderConnectionController;
import com.stripe.core.hardware.ReaderController;
import com.stripe.core.hardware.ReaderInfoController;
import com.stripe.core.hardware.dagger.ReaderControllerModule;
import com.stripe.core.hardware.dagger.ReaderControllerModule_ProvideReaderConnectionInterfaceFactory;
import com.stripe.core.hardware.dagger.ReaderControllerModule_ProvideReaderInfoInterfaceFactory;
import com.stripe.core.hardware.emv.CanceledKernelInterface;
import com.stripe.core.hardware.emv.CanceledKernelInterface_Factory;
import com.stripe.core.hardware.emv.CombinedKernelInterface;
import com.stripe.core.hardware.emv.CombinedKernelInterface_Factory;
import com.stripe.core.hardware.emv.QuickKernelAutomator;
import com.stripe.core.hardware.emv.QuickKernelAutomator_Factory;
import com.stripe.core.hardware.emv.TraditionalKernelAutomator;
import com.stripe.core.hardware.emv.TraditionalKernelAutomator_Factory;
import com.stripe.core.hardware.reactive.dagger.ReaderUpdateModule;
import com.stripe.core.hardware.reactive.dagger.ReaderUpdateModule_ProvideReaderUpdateListenerFactory;
import com.stripe.core.hardware.reactive.emv.ConfigurationHandler;
import com.stripe.core.hardware.reactive.emv.ConfigurationHandler_Factory;
import com.stripe.core.hardware.reactive.emv.ReactiveConfigurationListener;
import com.stripe.core.hardware.reactive.emv.ReactiveConfigurationListener_Factory;
import com.stripe.core.hardware.reactive.emv.ReactiveEmvTransactionListener;
import com.stripe.core.hardware.reactive.emv.ReactiveEmvTransactionListener_Factory;
import com.stripe.core.hardware.reactive.magstripe.ReactiveMagstripeTransactionListener;
import com.stripe.core.hardware.reactive.magstripe.ReactiveMagstripeTransactionListener_Factory;
import com.stripe.core.hardware.reactive.status.ReactiveReaderStatusListener;
import com.stripe.core.hardware.reactive.status.ReactiveReaderStatusListener_Factory;
import com.stripe.core.hardware.reactive.updates.ReactiveReaderUpdateListener;
import com.stripe.core.hardware.reactive.updates.ReactiveReaderUpdateListener_Factory;
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController;
import com.stripe.core.hardware.updates.ReaderUpdateController;
import com.stripe.core.hardware.updates.ReaderUpdateListener;
import com.stripe.core.random.dagger.RandomModule;
import com.stripe.core.random.dagger.RandomModule_ProvideRandomFactory;
import com.stripe.core.restclient.CustomRestInterceptor;
import com.stripe.core.restclient.RestClient;
import com.stripe.core.scheduling.dagger.SchedulingModule;
import com.stripe.core.scheduling.dagger.SchedulingModule_ProvideIoDispatcherFactory;
import com.stripe.core.scheduling.dagger.SchedulingModule_ProvideIoSchedulerFactory;
import com.stripe.core.storage.SharedPrefs;
import com.stripe.core.stripeterminal.log.DeviceRoleLogUploader;
import com.stripe.core.stripeterminal.log.DeviceRoleLogUploader_Factory;
import com.stripe.core.stripeterminal.log.EventFactory;
import com.stripe.core.stripeterminal.log.EventFactory_Factory;
import com.stripe.core.stripeterminal.log.LogFlusher;
import com.stripe.core.stripeterminal.log.LogUploader;
import com.stripe.core.stripeterminal.log.TraceFactory;
import com.stripe.core.stripeterminal.log.dagger.CoreLogModule;
import com.stripe.core.stripeterminal.log.dagger.CoreLogModule_ProvideLogFlusherFactory;
import com.stripe.core.stripeterminal.log.dagger.CoreLogModule_ProvideTraceFactoryFactory;
import com.stripe.core.time.Clock;
import com.stripe.core.transaction.AuthenticatedRestClient;
import com.stripe.core.transaction.SettingsRepository;
import com.stripe.core.transaction.SettingsRepository_Factory;
import com.stripe.core.transaction.TransactionManager;
import com.stripe.core.transaction.TransactionRepository;
import com.stripe.core.transaction.TransactionRepository_Factory;
import com.stripe.core.transaction.dagger.CoreTransactionModule;
import com.stripe.core.transaction.dagger.CoreTransactionModule_ProvideAuthenticatedRestClientFactory;
import com.stripe.core.transaction.dagger.CoreTransactionModule_ProvideTransactionManagerFactory;
import com.stripe.proto.api.armada.ArmadaApi;
import com.stripe.proto.api.gator.GatorApi;
import com.stripe.proto.api.sdk.JackRabbitApi;
import com.stripe.proto.model.rest.UserAgent;
import com.stripe.readerconnection.ConnectionManager;
import com.stripe.readerconnection.ConnectionManager_Factory;
import com.stripe.readerupdate.ArmadaIngester;
import com.stripe.readerupdate.ArmadaIngester_Factory;
import com.stripe.readerupdate.BBPOSApplicator;
import com.stripe.readerupdate.BBPOSApplicator_Factory;
import com.stripe.readerupdate.UpdateClient;
import com.stripe.readerupdate.UpdateClient_Factory;
import com.stripe.readerupdate.UpdateInstaller;
import com.stripe.readerupdate.UpdateInstaller_Factory;
import com.stripe.readerupdate.UpdateManager;
import com.stripe.readerupdate.UpdateManager_Factory;
import com.stripe.stripeterminal.ApiLevelValidator;
import com.stripe.stripeterminal.ConnectionTokenManager;
import com.stripe.stripeterminal.ConnectionTokenManager_Factory;
import com.stripe.stripeterminal.HttpModule;
import com.stripe.stripeterminal.HttpModule_ProvideOkHttpClientFactory;
import com.stripe.stripeterminal.LocationServicesValidator;
import com.stripe.stripeterminal.ReaderPlatformDeviceInfo;
import com.stripe.stripeterminal.ReaderPlatformDeviceInfo_Factory;
import com.stripe.stripeterminal.RootAccessDetector;
import com.stripe.stripeterminal.SessionTokenManager;
import com.stripe.stripeterminal.SessionTokenManager_Factory;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.TerminalSession;
import com.stripe.stripeterminal.TerminalSession_Factory;
import com.stripe.stripeterminal.Terminal_Factory;
import com.stripe.stripeterminal.adapter.BbposAdapter;
import com.stripe.stripeterminal.adapter.BbposAdapter_Factory;
import com.stripe.stripeterminal.adapter.CotsProxyAdapter;
import com.stripe.stripeterminal.adapter.RemoteReaderAdapter;
import com.stripe.stripeterminal.adapter.SimulatedBbposAdapter;
import com.stripe.stripeterminal.adapter.SimulatedBbposAdapter_Factory;
import com.stripe.stripeterminal.adapter.SimulatedIpAdapter;
import com.stripe.stripeterminal.adapter.SimulatedIpAdapter_Factory;
import com.stripe.stripeterminal.api.ApiClient;
import com.stripe.stripeterminal.api.ApiClient_Factory;
import com.stripe.stripeterminal.api.ApiLogPointInterceptor;
import com.stripe.stripeterminal.api.ApiLogPointInterceptor_Factory;
import com.stripe.stripeterminal.crpc.CrpcLogPointInterceptor;
import com.stripe.stripeterminal.crpc.CrpcLogPointInterceptor_Factory;
import com.stripe.stripeterminal.crpc.PlymouthRequestContextProvider;
import com.stripe.stripeterminal.crpc.PlymouthRequestContextProvider_Factory;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.internal.common.Adapter;
import com.stripe.stripeterminal.internal.common.ChargeAttemptManager;
import com.stripe.stripeterminal.internal.common.ChargeAttemptManager_Factory;
import com.stripe.stripeterminal.internal.common.CurrentActivityTracker;
import com.stripe.stripeterminal.internal.common.LocationHandler;
import com.stripe.stripeterminal.internal.common.LocationHandler_Factory;
import com.stripe.stripeterminal.internal.common.RemoteReaderController;
import com.stripe.stripeterminal.internal.common.TerminalStatusManager;
import com.stripe.stripeterminal.internal.common.TerminalStatusManager_Factory;
import com.stripe.stripeterminal.internal.common.api.ApiRequestFactory;
import com.stripe.stripeterminal.internal.common.api.ApiRequestFactory_Factory;
import com.stripe.stripeterminal.internal.common.api.JackRabbitApiRequestFactory;
import com.stripe.stripeterminal.internal.common.api.JackRabbitApiRequestFactory_Factory;
import com.stripe.stripeterminal.internal.common.callable.ProxyTerminalListener;
import com.stripe.stripeterminal.internal.common.crpc.RemoteReaderRequestContextProvider;
import com.stripe.stripeterminal.internal.common.crpc.RemoteReaderRequestContextProvider_Factory;
import com.stripe.stripeterminal.internal.models.ApplicationInformation;
import com.stripe.stripeterminal.remotereadercontrollers.IpReaderController;
import com.stripe.stripeterminal.remotereadercontrollers.ProxyRemoteReaderController;
import com.stripe.stripeterminal.resourcerepository.DirectResourceRepository;
import com.stripe.stripeterminal.resourcerepository.DirectResourceRepository_Factory;
import com.stripe.stripeterminal.resourcerepository.ProxyResourceRepository;
import com.stripe.stripeterminal.resourcerepository.RemoteReaderResourceRepository;
import com.stripe.stripeterminal.resourcerepository.RemoteReaderResourceRepository_Factory;
import com.stripe.stripeterminal.storage.SdkSharedPrefs;
import com.stripe.stripeterminal.storage.SdkSharedPrefs_Factory;
import com.stripe.stripeterminal.transaction.AccountSelectionHandler;
import com.stripe.stripeterminal.transaction.AccountSelectionHandler_Factory;
import com.stripe.stripeterminal.transaction.ApplicationSelectionHandler;
import com.stripe.stripeterminal.transaction.ApplicationSelectionHandler_Factory;
import com.stripe.stripeterminal.transaction.CancelledHandler;
import com.stripe.stripeterminal.transaction.CancelledHandler_Factory;
import com.stripe.stripeterminal.transaction.ChargeAttemptSummaryHandler;
import com.stripe.stripeterminal.transaction.ChargeAttemptSummaryHandler_Factory;
import com.stripe.stripeterminal.transaction.CheckForUpdateHandler;
import com.stripe.stripeterminal.transaction.CheckForUpdateHandler_Factory;
import com.stripe.stripeterminal.transaction.CollectHandler;
import com.stripe.stripeterminal.transaction.CollectHandler_Factory;
import com.stripe.stripeterminal.transaction.CollectPaymentPresentHandler;
import com.stripe.stripeterminal.transaction.CollectPaymentPresentHandler_Factory;
import com.stripe.stripeterminal.transaction.ConnectHandler;
import com.stripe.stripeterminal.transaction.ConnectHandler_Factory;
import com.stripe.stripeterminal.transaction.DisconnectHandler;
import com.stripe.stripeterminal.transaction.DisconnectHandler_Factory;
import com.stripe.stripeterminal.transaction.DiscoveryHandler;
import com.stripe.stripeterminal.transaction.DiscoveryHandler_Factory;
import com.stripe.stripeterminal.transaction.EmptyHandler;
import com.stripe.stripeterminal.transaction.EmptyHandler_Factory;
import com.stripe.stripeterminal.transaction.InstallUpdatesHandler;
import com.stripe.stripeterminal.transaction.InstallUpdatesHandler_Factory;
import com.stripe.stripeterminal.transaction.LanguageSelectionHandler;
import com.stripe.stripeterminal.transaction.LanguageSelectionHandler_Factory;
import com.stripe.stripeterminal.transaction.PaymentCompleteHandler;
import com.stripe.stripeterminal.transaction.PaymentCompleteHandler_Factory;
import com.stripe.stripeterminal.transaction.PaymentProcessingHandler;
import com.stripe.stripeterminal.transaction.PaymentProcessingHandler_Factory;
import com.stripe.stripeterminal.transaction.ReaderInfoHandler;
import com.stripe.stripeterminal.transaction.ReaderInfoHandler_Factory;
import com.stripe.stripeterminal.transaction.RemoveHandler;
import com.stripe.stripeterminal.transaction.RemoveHandler_Factory;
import com.stripe.stripeterminal.transaction.TransactionStateMachine;
import com.stripe.stripeterminal.transaction.TransactionStateMachine_Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import kotlin.random.Random;

import kotlinx.coroutines.CoroutineDispatcher;

import n1.e_2;

import okhttp3.OkHttpClient;

/**
 * Each component instance owns its own DoubleCheck caches. Two components built from separate
 * builders therefore hold separate Terminal, Clock, executor and repository instances, and a
 * getter on one never returns an object held by the other.
 */
public final class DaggerTerminalComponent implements TerminalComponent {
    /**
     * Every provider field below is assigned exactly once, in initialize or initialize2, before
     * the constructor returns. Nothing else in the class writes them, so a getter never reads an
     * unassigned field once construction has finished.
     */
    private Provider<AccountSelectionHandler> accountSelectionHandlerProvider;
    private Provider<ApiClient> apiClientProvider;
    private Provider<ApiLogPointInterceptor> apiLogPointInterceptorProvider;
    private Provider<ApiRequestFactory> apiRequestFactoryProvider;
    private Provider<ApplicationSelectionHandler> applicationSelectionHandlerProvider;
    private Provider<ArmadaIngester> armadaIngesterProvider;
    private Provider<BBPOSApplicator> bBPOSApplicatorProvider;
    private Provider<BBPOSBluetoothDiscoveryController> bBPOSBluetoothDiscoveryControllerProvider;
    private Provider<BBPOSDeviceOtaController> bBPOSDeviceOtaControllerProvider;
    private Provider<BBPOSOtaListener> bBPOSOtaListenerProvider;
    private Provider<BBPOSReaderConfigurationUpdateController> bBPOSReaderConfigurationUpdateControllerProvider;
    private Provider<BBPOSReaderConnectionController> bBPOSReaderConnectionControllerProvider;
    /**
     * Holds a DelegateFactory rather than a DoubleCheck provider. The transaction listener needs
     * this provider before the reader controller's own factory can be created, so the placeholder
     * is handed out first and its delegate is set later in initialize.
     */
    private Provider<BBPOSReaderController> bBPOSReaderControllerProvider;
    private Provider<BBPOSReaderInfoController> bBPOSReaderInfoControllerProvider;
    private Provider<BBPOSReaderUpdateController> bBPOSReaderUpdateControllerProvider;
    private Provider<BBPOSTransactionListener> bBPOSTransactionListenerProvider;
    private Provider<BbposAdapter> bbposAdapterProvider;
    private Provider<CanceledKernelInterface> canceledKernelInterfaceProvider;
    private Provider<CancelledHandler> cancelledHandlerProvider;
    private Provider<ChargeAttemptManager> chargeAttemptManagerProvider;
    private Provider<ChargeAttemptSummaryHandler> chargeAttemptSummaryHandlerProvider;
    private Provider<CheckForUpdateHandler> checkForUpdateHandlerProvider;
    private Provider<CollectHandler> collectHandlerProvider;
    private Provider<CollectPaymentPresentHandler> collectPaymentPresentHandlerProvider;
    /**
     * Also a DelegateFactory placeholder. BBPOSTransactionListener receives it before
     * CombinedKernelInterface can be built, because the kernel interface depends indirectly on the
     * device controller, which depends on the transaction listener.
     */
    private Provider<CombinedKernelInterface> combinedKernelInterfaceProvider;
    private Provider<ConfigurationHandler> configurationHandlerProvider;
    private Provider<ConnectHandler> connectHandlerProvider;
    private Provider<ConnectionManager> connectionManagerProvider;
    private Provider<ConnectionTokenManager> connectionTokenManagerProvider;
    private Provider<CrpcLogPointInterceptor> crpcLogPointInterceptorProvider;
    private Provider<DeviceRoleLogUploader> deviceRoleLogUploaderProvider;
    private Provider<DirectResourceRepository> directResourceRepositoryProvider;
    private Provider<DisconnectHandler> disconnectHandlerProvider;
    private Provider<DiscoveryHandler> discoveryHandlerProvider;
    private Provider<EmptyHandler> emptyHandlerProvider;
    private Provider<EventFactory> eventFactoryProvider;
    private Provider<FeatureFlagsRepository> featureFlagsRepositoryProvider;
    private Provider<InstallUpdatesHandler> installUpdatesHandlerProvider;
    private Provider<JackRabbitApiRequestFactory> jackRabbitApiRequestFactoryProvider;
    /**
     * This is the BBPOS-side KernelController from com.stripe.core.bbpos.emv. Do not confuse it
     * with provideKernelControllerProvider, whose type comes from com.stripe.core.hardware.emv.
     * BBPOSModule builds the latter from this one.
     */
    private Provider<KernelController> kernelControllerProvider;
    private Provider<LanguageSelectionHandler> languageSelectionHandlerProvider;
    private Provider<LocationHandler> locationHandlerProvider;
    private Provider<MainlandIdempotencyGenerator> mainlandIdempotencyGeneratorProvider;
    private Provider<PaymentCompleteHandler> paymentCompleteHandlerProvider;
    private Provider<PaymentProcessingHandler> paymentProcessingHandlerProvider;
    private Provider<PlymouthRequestContextProvider> plymouthRequestContextProvider;
    private Provider<ApiLevelValidator> provideApiLevelValidatorProvider;
    private Provider<CustomRestInterceptor> provideApiLogPointInterceptorProvider;
    private Provider<ApplicationInformation> provideApplicationInformationProvider;
    /**
     * Backed by the Armada CrpcClient in provideCrpcClient$core_publishProvider. That client is
     * distinct from the Gator client in provideCrpcClientProvider: the two get different service
     * URLs and different request-context providers.
     */
    private Provider<ArmadaApi> provideArmadaApi$core_publishProvider;
    private Provider<AuthenticatedRestClient> provideAuthenticatedRestClientProvider;
    private Provider<BBDeviceController> provideBBDeviceControllerProvider;
    private Provider<BBDeviceOTAController> provideBBDeviceOTAControllerProvider;
    private Provider<BBPOSDeviceController> provideBBPOSDeviceControllerProvider;
    private Provider<BluetoothAdapter> provideBluetoothAdapterProvider;
    private Provider<BluetoothLeScanner> provideBluetoothLeScannerProvider;
    private Provider<Clock> provideClockProvider;
    private Provider<ReaderConfigurationUpdateController> provideConfigurationUpdateControllerProvider;
    private Provider<ConnectionTokenProvider> provideConnectionTokenProvider;
    private Provider<Context> provideContextProvider;
    /**
     * Typed as Object, so only the CotsModule factory that consumes it, for the proxy adapter,
     * knows its concrete type. Nothing else in this component reads it.
     */
    private Provider<Object> provideCotsAdapterProvider;
    private Provider<CotsProxyAdapter> provideCotsProxyAdapterProvider;
    /**
     * One of three CrpcClient-related bindings. This one serves ArmadaApi.
     * provideCrpcClientProvider serves GatorApi, and provideCrpcClientBuilderProvider feeds the
     * Jackrabbit service resolver.
     */
    private Provider<CrpcClient> provideCrpcClient$core_publishProvider;
    private Provider<CrpcClient.Builder> provideCrpcClientBuilderProvider;
    private Provider<CrpcClient> provideCrpcClientProvider;
    private Provider<CustomCrpcInterceptor> provideCrpcLogPointInterceptorProvider;
    /**
     * Wraps remoteReaderRequestContextProvider and feeds the Jackrabbit client builder. The
     * similarly named field ending in 2 wraps plymouthRequestContextProvider for the Gator client
     * instead, so the two must not be swapped.
     */
    private Provider<CrpcClient.CrpcRequestContextProvider> provideCrpcRequestContextProvider$core_publishProvider;
    private Provider<CrpcClient.CrpcRequestContextProvider> provideCrpcRequestContextProvider$core_publishProvider2;
    private Provider<CurrentActivityTracker> provideCurrentActivityTrackerProvider;
    private Provider<DeviceInfoRepository> provideDeviceInfoRepositoryProvider;
    /**
     * Not wrapped in DoubleCheck. Each get() asks LogModule again, using the cached
     * ApplicationInformation.
     */
    private Provider<String> provideDeviceUuidProvider;
    private Provider<DiscoveryController> provideDiscoveryControllerProvider;
    private Provider<Adapter> provideEmbeddedAdapterProvider;
    private Provider<EnvironmentProvider> provideEnvironmentProvider$core_publishProvider;
    private Provider<g2.a_2<Long>> provideEpochProvider;
    private Provider<FeatureFlagSharedPrefs> provideFeatureFlagSharedPrefsProvider;
    private Provider<Long> provideFlushDelayProvider;
    private Provider<GatorApi> provideGatorApiProvider;
    /**
     * Supplied by HandoffClientModule, but typed as the shared RemoteReaderController.
     * TerminalModule combines it with the IP reader controller into the proxy remote reader
     * controller.
     */
    private Provider<RemoteReaderController> provideHandoffReaderControllerProvider;
    private Provider<IpReaderController> provideIpReaderControllerProvider;
    private Provider<CrpcServiceResolver<JackRabbitApi>> provideJackrabbitApiResolverProvider;
    private Provider<com.stripe.core.hardware.emv.KernelController> provideKernelControllerProvider;
    private Provider<LocationServicesValidator> provideLocationServicesValidatorProvider;
    private Provider<LogFlusher> provideLogFlusherProvider;
    private Provider<LogUploader> provideLogUploaderProvider;
    private Provider<String> provideMainlandUrlProvider;
    private Provider<OkHttpClient> provideOkHttpClientProvider;
    private Provider<PlatformDeviceInfo> providePlatformDeviceInfoProvider;
    private Provider<Adapter> provideProxyAdapterProvider;
    private Provider<ProxyRemoteReaderController> provideProxyRemoteReaderControllerProvider;
    private Provider<ProxyResourceRepository> provideProxyResourceRepositoryProvider;
    private Provider<ProxyTerminalListener> provideProxyTerminalListenerProxyProvider;
    private Provider<Random> provideRandomProvider;
    private Provider<ReaderConnectionController> provideReaderConnectionInterfaceProvider;
    private Provider<ReaderController> provideReaderControllerProvider;
    private Provider<ReaderInfoController> provideReaderInfoInterfaceProvider;
    /**
     * Unscoped. Every get() re-runs TerminalModule's reader factory with the shared
     * TerminalStatusManager instead of returning a stored Reader.
     */
    private Provider<Reader> provideReaderProvider;
    private Provider<ReaderUpdateListener> provideReaderUpdateListenerProvider;
    private Provider<RemoteReaderAdapter> provideRemoteReaderAdapterProvider;
    private Provider<RestClient> provideRestClientProvider;
    private Provider<RootAccessDetector> provideRootAccessDetectorProvider;
    private Provider<RootBeer> provideRootBeerProvider;
    private Provider<CrpcClient.BaseUrlProvider> provideServiceUrlProvider;
    private Provider<SharedPrefs> provideSharedPrefsProvider;
    /**
     * A separate executor from provideTransactionExecutorProvider. It is used only by
     * ConnectionTokenManager in this graph.
     */
    private Provider<ExecutorService> provideSingleThreadExecutorServiceProvider;
    private Provider<TerminalListener> provideTerminalListenerProvider;
    private Provider<TraceFactory> provideTraceFactoryProvider;
    /**
     * Feeds both the transaction scheduler binding and the update coroutine dispatcher, so both
     * are derived from the same executor instance.
     */
    private Provider<ExecutorService> provideTransactionExecutorProvider;
    private Provider<TransactionManager> provideTransactionManagerProvider;
    private Provider<e_2> provideTransactionSchedulerProvider;
    private Provider<ReaderUpdateController> provideUpdateControllerProvider;
    private Provider<CoroutineDispatcher> provideUpdateDispatcherProvider;
    /**
     * Derived by TerminalModule from provideTransactionSchedulerProvider, not directly from an
     * executor. The updater path and the transaction path therefore start from the same source
     * binding.
     */
    private Provider<e_2> provideUpdateSchedulerProvider;
    private Provider<UserAgent> provideUserAgentProvider;
    private Provider<QuickKernelAutomator> quickKernelAutomatorProvider;
    private Provider<ReactiveConfigurationListener> reactiveConfigurationListenerProvider;
    private Provider<ReactiveEmvTransactionListener> reactiveEmvTransactionListenerProvider;
    private Provider<ReactiveMagstripeTransactionListener> reactiveMagstripeTransactionListenerProvider;
    private Provider<ReactiveReaderStatusListener> reactiveReaderStatusListenerProvider;
    private Provider<ReactiveReaderUpdateListener> reactiveReaderUpdateListenerProvider;
    private Provider<ReaderInfoHandler> readerInfoHandlerProvider;
    private Provider<ReaderPlatformDeviceInfo> readerPlatformDeviceInfoProvider;
    private Provider<RemoteReaderRequestContextProvider> remoteReaderRequestContextProvider;
    private Provider<RemoteReaderResourceRepository> remoteReaderResourceRepositoryProvider;
    private Provider<RemoveHandler> removeHandlerProvider;
    private Provider<SdkSharedPrefs> sdkSharedPrefsProvider;
    private Provider<SessionTokenManager> sessionTokenManagerProvider;
    private Provider<SettingsRepository> settingsRepositoryProvider;
    private Provider<SimulatedBbposAdapter> simulatedBbposAdapterProvider;
    private Provider<SimulatedIpAdapter> simulatedIpAdapterProvider;
    private Provider<TerminalSession> terminalSessionProvider;
    private Provider<Terminal> terminalProvider;
    private Provider<TerminalStatusManager> terminalStatusManagerProvider;
    private Provider<TraditionalKernelAutomator> traditionalKernelAutomatorProvider;
    private Provider<TransactionRepository> transactionRepositoryProvider;
    private Provider<TransactionStateMachine> transactionStateMachineProvider;
    private Provider<UpdateClient> updateClientProvider;
    private Provider<UpdateInstaller> updateInstallerProvider;
    private Provider<UpdateManager> updateManagerProvider;
    private final DaggerTerminalComponent terminalComponent = this;

    /**
     * Setters for instance-carrying modules store a non-null argument and return the same builder
     * for chaining; a null argument fails in Preconditions.checkNotNull with a
     * NullPointerException. Calling a setter twice keeps the last module passed.
     */
    public static final class Builder {
        private ApplicationInfoModule applicationInfoModule;
        private BBPOSModule bBPOSModule;
        private ContextModule contextModule;
        private CotsModule cotsModule;
        private EmbeddedModule embeddedModule;
        private HandoffClientModule handoffClientModule;
        private HttpModule httpModule;
        private IpReaderModule ipReaderModule;
        private LocationServicesModule locationServicesModule;
        private MainlandModule mainlandModule;
        private RootAccessModule rootAccessModule;
        private StorageModule storageModule;
        private TerminalModule terminalModule;

        /**
         * Private, so builder() is the only way to obtain one.
         */
        private Builder() {
        }

        /**
         * Deprecated setters like this one only null-check their argument and do not store it. The
         * graph creates factories for this module's bindings without a module instance, for
         * example ReaderUpdateModule_ProvideReaderUpdateListenerFactory.create takes only a
         * provider. Passing a module here therefore changes nothing in the built component.
         */
        @Deprecated
        public Builder readerControllerModule(ReaderControllerModule readerControllerModule) {
            Preconditions.checkNotNull(readerControllerModule);
            return this;
        }

        @Deprecated
        public Builder readerUpdateModule(ReaderUpdateModule readerUpdateModule) {
            Preconditions.checkNotNull(readerUpdateModule);
            return this;
        }

        /**
         * Optional: if it is never called, build() substitutes a fresh ApplicationInfoModule.
         */
        public Builder applicationInfoModule(ApplicationInfoModule applicationInfoModule2) {
            this.applicationInfoModule = (ApplicationInfoModule) Preconditions.checkNotNull(applicationInfoModule2);
            return this;
        }

        /**
         * Same as the other deprecated setters. ArmadaModule factories are created in initialize
         * with no module argument, so the instance passed here is discarded after the null check.
         */
        @Deprecated
        public Builder armadaModule(ArmadaModule armadaModule) {
            Preconditions.checkNotNull(armadaModule);
            return this;
        }

        public Builder bBPOSModule(BBPOSModule bBPOSModule2) {
            this.bBPOSModule = (BBPOSModule) Preconditions.checkNotNull(bBPOSModule2);
            return this;
        }

        /**
         * Required. build() fails without it because ContextModule has no default, and the Context
         * it provides reaches prefs, location, root detection, device controllers and several
         * adapters.
         */
        public Builder contextModule(ContextModule contextModule2) {
            this.contextModule = (ContextModule) Preconditions.checkNotNull(contextModule2);
            return this;
        }

        @Deprecated
        public Builder coreLogModule(CoreLogModule coreLogModule) {
            Preconditions.checkNotNull(coreLogModule);
            return this;
        }

        @Deprecated
        public Builder coreTransactionModule(CoreTransactionModule coreTransactionModule) {
            Preconditions.checkNotNull(coreTransactionModule);
            return this;
        }

        public Builder cotsModule(CotsModule cotsModule2) {
            this.cotsModule = (CotsModule) Preconditions.checkNotNull(cotsModule2);
            return this;
        }

        @Deprecated
        public Builder deviceInfoModule(DeviceInfoModule deviceInfoModule) {
            Preconditions.checkNotNull(deviceInfoModule);
            return this;
        }

        public Builder embeddedModule(EmbeddedModule embeddedModule2) {
            this.embeddedModule = (EmbeddedModule) Preconditions.checkNotNull(embeddedModule2);
            return this;
        }

        @Deprecated
        public Builder encoderModule(EncoderModule encoderModule) {
            Preconditions.checkNotNull(encoderModule);
            return this;
        }

        /**
         * GatorModule's factories, such as GatorModule_ProvideCrpcClientFactory.create, take only
         * providers, so this instance is null-checked and then dropped.
         */
        @Deprecated
        public Builder gatorModule(GatorModule gatorModule) {
            Preconditions.checkNotNull(gatorModule);
            return this;
        }

        public Builder handoffClientModule(HandoffClientModule handoffClientModule2) {
            this.handoffClientModule = (HandoffClientModule) Preconditions.checkNotNull(handoffClientModule2);
            return this;
        }

        public Builder httpModule(HttpModule httpModule2) {
            this.httpModule = (HttpModule) Preconditions.checkNotNull(httpModule2);
            return this;
        }

        public Builder ipReaderModule(IpReaderModule ipReaderModule2) {
            this.ipReaderModule = (IpReaderModule) Preconditions.checkNotNull(ipReaderModule2);
            return this;
        }

        @Deprecated
        public Builder jackrabbitModule(JackrabbitModule jackrabbitModule) {
            Preconditions.checkNotNull(jackrabbitModule);
            return this;
        }

        public Builder locationServicesModule(LocationServicesModule locationServicesModule2) {
            this.locationServicesModule = (LocationServicesModule) Preconditions.checkNotNull(locationServicesModule2);
            return this;
        }

        @Deprecated
        public Builder logModule(LogModule logModule) {
            Preconditions.checkNotNull(logModule);
            return this;
        }

        public Builder mainlandModule(MainlandModule mainlandModule2) {
            this.mainlandModule = (MainlandModule) Preconditions.checkNotNull(mainlandModule2);
            return this;
        }

        @Deprecated
        public Builder randomModule(RandomModule randomModule) {
            Preconditions.checkNotNull(randomModule);
            return this;
        }

        public Builder rootAccessModule(RootAccessModule rootAccessModule2) {
            this.rootAccessModule = (RootAccessModule) Preconditions.checkNotNull(rootAccessModule2);
            return this;
        }

        @Deprecated
        public Builder schedulingModule(SchedulingModule schedulingModule) {
            Preconditions.checkNotNull(schedulingModule);
            return this;
        }

        public Builder storageModule(StorageModule storageModule2) {
            this.storageModule = (StorageModule) Preconditions.checkNotNull(storageModule2);
            return this;
        }

        /**
         * Required like contextModule. TerminalModule supplies the listeners, the connection token
         * provider, executors, schedulers, the reader and the proxy adapters.
         */
        public Builder terminalModule(TerminalModule terminalModule2) {
            this.terminalModule = (TerminalModule) Preconditions.checkNotNull(terminalModule2);
            return this;
        }

        /**
         * Fills defaults and checks the required modules, then passes all thirteen modules to the
         * private constructor. Module creation here is the only object construction that happens
         * before the first getter is called.
         */
        public TerminalComponent build() {
            // Each optional module that was not set gets a new default instance. A module set
            // through its setter is kept as given.
            if (this.applicationInfoModule == null) {
                this.applicationInfoModule = new ApplicationInfoModule();
            }
            if (this.bBPOSModule == null) {
                this.bBPOSModule = new BBPOSModule();
            }
            // Preconditions.checkBuilderRequirement throws IllegalStateException naming
            // ContextModule when contextModule was never set, so no partially wired component is
            // ever returned.
            Preconditions.checkBuilderRequirement(this.contextModule, ContextModule.class);
            if (this.cotsModule == null) {
                this.cotsModule = new CotsModule();
            }
            if (this.embeddedModule == null) {
                this.embeddedModule = new EmbeddedModule();
            }
            if (this.handoffClientModule == null) {
                this.handoffClientModule = new HandoffClientModule();
            }
            if (this.ipReaderModule == null) {
                this.ipReaderModule = new IpReaderModule();
            }
            if (this.locationServicesModule == null) {
                this.locationServicesModule = new LocationServicesModule();
            }
            if (this.mainlandModule == null) {
                this.mainlandModule = new MainlandModule();
            }
            if (this.rootAccessModule == null) {
                this.rootAccessModule = new RootAccessModule();
            }
            if (this.storageModule == null) {
                this.storageModule = new StorageModule();
            }
            // TerminalModule is checked after the optional defaults are filled. A missing
            // TerminalModule still aborts the build before the component is constructed.
            Preconditions.checkBuilderRequirement(this.terminalModule, TerminalModule.class);
            // HttpModule is defaulted last, but it is still in place before the constructor call,
            // which needs it for the shared OkHttpClient.
            if (this.httpModule == null) {
                this.httpModule = new HttpModule();
            }
            // The argument order must match the private constructor's parameter list. Most
            // parameters have distinct module types, so a swap would not compile.
            DaggerTerminalComponent daggerTerminalComponent = new DaggerTerminalComponent(this.applicationInfoModule, this.bBPOSModule, this.contextModule, this.cotsModule, this.embeddedModule, this.handoffClientModule, this.ipReaderModule, this.locationServicesModule, this.mainlandModule, this.rootAccessModule, this.storageModule, this.terminalModule, this.httpModule);
            return daggerTerminalComponent;
        }
    }

    /**
     * Entry point for callers. The returned builder starts with every module unset.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * initialize must run before initialize2. The second pass passes fields set by the first, such
     * as provideReaderControllerProvider, apiClientProvider and terminalStatusManagerProvider,
     * into new factories, and reversing the calls would hand those factories null fields.
     */
    private DaggerTerminalComponent(ApplicationInfoModule applicationInfoModule, BBPOSModule bBPOSModule, ContextModule contextModule, CotsModule cotsModule, EmbeddedModule embeddedModule, HandoffClientModule handoffClientModule, IpReaderModule ipReaderModule, LocationServicesModule locationServicesModule, MainlandModule mainlandModule, RootAccessModule rootAccessModule, StorageModule storageModule, TerminalModule terminalModule, HttpModule httpModule) {
        initialize(applicationInfoModule, bBPOSModule, contextModule, cotsModule, embeddedModule, handoffClientModule, ipReaderModule, locationServicesModule, mainlandModule, rootAccessModule, storageModule, terminalModule, httpModule);
        initialize2(applicationInfoModule, bBPOSModule, contextModule, cotsModule, embeddedModule, handoffClientModule, ipReaderModule, locationServicesModule, mainlandModule, rootAccessModule, storageModule, terminalModule, httpModule);
    }

    /**
     * Wiring order inside this method matters. Each factory's create captures the current value of
     * the provider fields passed to it, so a field must be assigned before any later line reads
     * it. The only exceptions are the two DelegateFactory placeholders, which exist so that they
     * can be passed before their real factories exist.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize(ApplicationInfoModule applicationInfoModule, BBPOSModule bBPOSModule, ContextModule contextModule, CotsModule cotsModule, EmbeddedModule embeddedModule, HandoffClientModule handoffClientModule, IpReaderModule ipReaderModule, LocationServicesModule locationServicesModule, MainlandModule mainlandModule, RootAccessModule rootAccessModule, StorageModule storageModule, TerminalModule terminalModule, HttpModule httpModule) {
        // DoubleCheck wraps the factory so that the first get() runs TerminalModule's method and
        // later get() calls return that same instance. It uses double-checked locking, so
        // concurrent first calls still yield one value.
        this.provideApiLevelValidatorProvider = DoubleCheck.provider(TerminalModule_ProvideApiLevelValidatorFactory.create(terminalModule));
        this.provideClockProvider = DoubleCheck.provider(ApplicationInfoModule_ProvideClockFactory.create(applicationInfoModule));
        // EventFactory takes the clock provider, which is why provideClockProvider is assigned on
        // the line before.
        this.eventFactoryProvider = DoubleCheck.provider(EventFactory_Factory.create(this.provideClockProvider));
        // The single Context binding for the graph. Location services validation, root detection,
        // application information, the location handler, prefs and device controllers all read it.
        this.provideContextProvider = DoubleCheck.provider(ContextModule_ProvideContextFactory.create(contextModule));
        this.provideLocationServicesValidatorProvider = DoubleCheck.provider(LocationServicesModule_ProvideLocationServicesValidatorFactory.create(locationServicesModule, this.provideContextProvider));
        this.provideRootBeerProvider = DoubleCheck.provider(RootAccessModule_ProvideRootBeerFactory.create(rootAccessModule, this.provideContextProvider));
        // RootAccessDetector is built on top of the cached RootBeer instance, which itself needs
        // the Context. This gives a chain of three scoped providers resolved in that order on
        // first use.
        this.provideRootAccessDetectorProvider = DoubleCheck.provider(RootAccessModule_ProvideRootAccessDetectorFactory.create(rootAccessModule, this.provideRootBeerProvider));
        // Needs nothing but TerminalModule. Terminal receives this proxy listener, while
        // TerminalStatusManager receives the separate TerminalListener binding on the next lines.
        this.provideProxyTerminalListenerProxyProvider = DoubleCheck.provider(TerminalModule_ProvideProxyTerminalListenerProxyFactory.create(terminalModule));
        this.provideApplicationInformationProvider = DoubleCheck.provider(ApplicationInfoModule_ProvideApplicationInformationFactory.create(applicationInfoModule, this.provideContextProvider));
        this.locationHandlerProvider = DoubleCheck.provider(LocationHandler_Factory.create(this.provideContextProvider));
        this.provideTerminalListenerProvider = DoubleCheck.provider(TerminalModule_ProvideTerminalListenerFactory.create(terminalModule));
        // One TerminalStatusManager per component, built around the TerminalListener from
        // TerminalModule. It is passed to the API request factory, device info, the reader
        // binding, every adapter, both resource repositories and TerminalSession, so they all
        // share this instance.
        this.terminalStatusManagerProvider = DoubleCheck.provider(TerminalStatusManager_Factory.create(this.provideTerminalListenerProvider));
        // The API request factory combines Context, ApplicationInformation, LocationHandler and
        // the status manager. ApiClient later pairs it with the authenticated rest client.
        this.apiRequestFactoryProvider = DoubleCheck.provider(ApiRequestFactory_Factory.create(this.provideContextProvider, this.provideApplicationInformationProvider, this.locationHandlerProvider, this.terminalStatusManagerProvider));
        this.provideOkHttpClientProvider = DoubleCheck.provider(HttpModule_ProvideOkHttpClientFactory.create(httpModule));
        // Unscoped. Each get() re-asks MainlandModule for the URL string.
        this.provideMainlandUrlProvider = MainlandModule_ProvideMainlandUrlFactory.create(mainlandModule);
        this.readerPlatformDeviceInfoProvider = DoubleCheck.provider(ReaderPlatformDeviceInfo_Factory.create(this.terminalStatusManagerProvider));
        this.providePlatformDeviceInfoProvider = DoubleCheck.provider(ApplicationInfoModule_ProvidePlatformDeviceInfoFactory.create(applicationInfoModule, this.readerPlatformDeviceInfoProvider));
        // Device information flows through three scoped steps: status manager, then
        // ReaderPlatformDeviceInfo, then ApplicationInfoModule's PlatformDeviceInfo, then the
        // DeviceInfoRepository. The idempotency generator, update client, configuration handler
        // and applicator all share that repository.
        this.provideDeviceInfoRepositoryProvider = DoubleCheck.provider(DeviceInfoModule_ProvideDeviceInfoRepositoryFactory.create(this.providePlatformDeviceInfoProvider));
        this.provideRandomProvider = DoubleCheck.provider(RandomModule_ProvideRandomFactory.create());
        // Unscoped. Every get() builds a new MainlandIdempotencyGenerator, but each one is built
        // from the same cached clock, device info repository and Random.
        this.mainlandIdempotencyGeneratorProvider = MainlandIdempotencyGenerator_Factory.create(this.provideClockProvider, this.provideDeviceInfoRepositoryProvider, this.provideRandomProvider);
        this.apiLogPointInterceptorProvider = DoubleCheck.provider(ApiLogPointInterceptor_Factory.create());
        // LogModule exposes the concrete ApiLogPointInterceptor through the CustomRestInterceptor
        // type expected by the rest client factory.
        this.provideApiLogPointInterceptorProvider = DoubleCheck.provider(LogModule_ProvideApiLogPointInterceptorFactory.create(this.apiLogPointInterceptorProvider));
        // Unscoped rest client built from the shared OkHttpClient, the mainland URL, an
        // idempotency generator and the log interceptor. Its only consumer here is the scoped
        // authenticated client, so it is resolved when that client is first built.
        this.provideRestClientProvider = MainlandModule_ProvideRestClientFactory.create(mainlandModule, this.provideOkHttpClientProvider, this.provideMainlandUrlProvider, this.mainlandIdempotencyGeneratorProvider, this.provideApiLogPointInterceptorProvider);
        // Unscoped. Each get() re-derives the UserAgent from the cached ApplicationInformation.
        this.provideUserAgentProvider = ApplicationInfoModule_ProvideUserAgentFactory.create(applicationInfoModule, this.provideApplicationInformationProvider);
        // The IO scheduler factory is created inline and not stored in a field. Only
        // SdkSharedPrefs and, later, ConfigurationHandler take one.
        this.sdkSharedPrefsProvider = DoubleCheck.provider(SdkSharedPrefs_Factory.create(this.provideContextProvider, SchedulingModule_ProvideIoSchedulerFactory.create()));
        // StorageModule exposes the same SdkSharedPrefs instance as SharedPrefs here and as
        // FeatureFlagSharedPrefs further down. Settings and feature flags are therefore read
        // through one underlying object.
        this.provideSharedPrefsProvider = DoubleCheck.provider(StorageModule_ProvideSharedPrefsFactory.create(storageModule, this.sdkSharedPrefsProvider));
        this.settingsRepositoryProvider = DoubleCheck.provider(SettingsRepository_Factory.create(this.provideSharedPrefsProvider));
        // TransactionRepository depends on SettingsRepository. The authenticated rest client,
        // DirectResourceRepository and TerminalSession all receive this one instance.
        this.transactionRepositoryProvider = DoubleCheck.provider(TransactionRepository_Factory.create(this.settingsRepositoryProvider));
        // The authenticated client wraps the mainland rest client with the user agent and the
        // transaction repository. ApiClient and TransactionManager both receive this same cached
        // client.
        this.provideAuthenticatedRestClientProvider = DoubleCheck.provider(CoreTransactionModule_ProvideAuthenticatedRestClientFactory.create(this.provideRestClientProvider, this.provideUserAgentProvider, this.transactionRepositoryProvider));
        this.apiClientProvider = DoubleCheck.provider(ApiClient_Factory.create(this.apiRequestFactoryProvider, this.provideAuthenticatedRestClientProvider));
        // Built with no dependencies. This one SessionTokenManager reaches the Plymouth request
        // context, the BBPOS and COTS proxy adapters, and TerminalSession.
        this.sessionTokenManagerProvider = DoubleCheck.provider(SessionTokenManager_Factory.create());
        this.plymouthRequestContextProvider = DoubleCheck.provider(PlymouthRequestContextProvider_Factory.create(this.sessionTokenManagerProvider, this.provideApplicationInformationProvider, this.terminalStatusManagerProvider));
        this.crpcLogPointInterceptorProvider = DoubleCheck.provider(CrpcLogPointInterceptor_Factory.create());
        this.provideCrpcLogPointInterceptorProvider = DoubleCheck.provider(LogModule_ProvideCrpcLogPointInterceptorFactory.create(this.crpcLogPointInterceptorProvider));
        // Armada's service URL factory and the Plymouth context are created without module
        // instances. The resulting CrpcClient shares the app-wide OkHttpClient and the cRPC log
        // interceptor with the Gator client built in initialize2.
        this.provideCrpcClient$core_publishProvider = DoubleCheck.provider(ArmadaModule_ProvideCrpcClient$core_publishFactory.create(this.provideOkHttpClientProvider, ArmadaModule_ProvideServiceUrl$core_publishFactory.create(), this.plymouthRequestContextProvider, this.provideCrpcLogPointInterceptorProvider));
        this.provideArmadaApi$core_publishProvider = DoubleCheck.provider(ArmadaModule_ProvideArmadaApi$core_publishFactory.create(this.provideCrpcClient$core_publishProvider));
        this.provideSingleThreadExecutorServiceProvider = DoubleCheck.provider(TerminalModule_ProvideSingleThreadExecutorServiceFactory.create(terminalModule));
        this.provideFeatureFlagSharedPrefsProvider = DoubleCheck.provider(StorageModule_ProvideFeatureFlagSharedPrefsFactory.create(storageModule, this.sdkSharedPrefsProvider));
        this.featureFlagsRepositoryProvider = DoubleCheck.provider(FeatureFlagsRepository_Factory.create(this.provideFeatureFlagSharedPrefsProvider));
        // The update client reads from Armada, OkHttp, device info and feature flags.
        // ArmadaIngester and BbposAdapter both use this scoped instance.
        this.updateClientProvider = DoubleCheck.provider(UpdateClient_Factory.create(this.provideArmadaApi$core_publishProvider, this.provideOkHttpClientProvider, this.provideDeviceInfoRepositoryProvider, this.featureFlagsRepositoryProvider));
        this.provideConnectionTokenProvider = DoubleCheck.provider(TerminalModule_ProvideConnectionTokenProviderFactory.create(terminalModule));
        this.provideEpochProvider = DoubleCheck.provider(TerminalModule_ProvideEpochProviderFactory.create(terminalModule));
        // ConnectionTokenManager combines the app's ConnectionTokenProvider with the epoch
        // provider and the single-thread executor. It is shared by BbposAdapter, the remote reader
        // adapter, TerminalSession and Terminal.
        this.connectionTokenManagerProvider = DoubleCheck.provider(ConnectionTokenManager_Factory.create(this.provideConnectionTokenProvider, this.provideEpochProvider, this.provideSingleThreadExecutorServiceProvider));
        this.provideTransactionExecutorProvider = DoubleCheck.provider(TerminalModule_ProvideTransactionExecutorFactory.create(terminalModule));
        // TerminalModule builds this binding from the transaction executor, so getting it also
        // forces the executor to be created first.
        this.provideTransactionSchedulerProvider = DoubleCheck.provider(TerminalModule_ProvideTransactionSchedulerFactory.create(terminalModule, this.provideTransactionExecutorProvider));
        this.connectionManagerProvider = DoubleCheck.provider(ConnectionManager_Factory.create());
        // TransactionManager is built from the authenticated rest client and so reuses the same
        // mainland connection setup as ApiClient.
        this.provideTransactionManagerProvider = DoubleCheck.provider(CoreTransactionModule_ProvideTransactionManagerFactory.create(this.provideAuthenticatedRestClientProvider));
        this.updateManagerProvider = DoubleCheck.provider(UpdateManager_Factory.create());
        // The five reactive listeners are created without dependencies and cached. The same
        // instances are handed to the BBPOS transaction listener, kernel automators, configuration
        // handler, applicator, handlers and BbposAdapter, so every one of those consumers holds
        // identical listener objects.
        this.reactiveConfigurationListenerProvider = DoubleCheck.provider(ReactiveConfigurationListener_Factory.create());
        this.reactiveEmvTransactionListenerProvider = DoubleCheck.provider(ReactiveEmvTransactionListener_Factory.create());
        this.reactiveMagstripeTransactionListenerProvider = DoubleCheck.provider(ReactiveMagstripeTransactionListener_Factory.create());
        this.reactiveReaderStatusListenerProvider = DoubleCheck.provider(ReactiveReaderStatusListener_Factory.create());
        this.reactiveReaderUpdateListenerProvider = DoubleCheck.provider(ReactiveReaderUpdateListener_Factory.create());
        // TerminalModule derives the update dispatcher from the transaction executor. This is the
        // same executor behind provideTransactionSchedulerProvider.
        this.provideUpdateDispatcherProvider = DoubleCheck.provider(TerminalModule_ProvideUpdateDispatcherFactory.create(terminalModule, this.provideTransactionExecutorProvider));
        this.provideUpdateSchedulerProvider = DoubleCheck.provider(TerminalModule_ProvideUpdateSchedulerFactory.create(terminalModule, this.provideTransactionSchedulerProvider));
        // Unscoped. The transaction listener, all three kernel automators, the applicator and the
        // Armada ingester receive this provider rather than a fixed Reader.
        this.provideReaderProvider = TerminalModule_ProvideReaderFactory.create(terminalModule, this.terminalStatusManagerProvider);
        // Reader controller and combined kernel interface depend on each other, so they start as delegates
        this.bBPOSReaderControllerProvider = new DelegateFactory<>();
        // Calling get() on a DelegateFactory before setDelegate throws. That cannot happen during
        // this pass, because the factories that receive these placeholders only store them, and
        // both delegates are set before initialize returns.
        this.combinedKernelInterfaceProvider = new DelegateFactory<>();
        // The raw (Provider) casts let the concrete reactive listener providers pass where the
        // factory expects providers of their listener interfaces. The two placeholder providers go
        // in here unfilled.
        this.bBPOSTransactionListenerProvider = DoubleCheck.provider(BBPOSTransactionListener_Factory.create(this.bBPOSReaderControllerProvider, (Provider) this.reactiveMagstripeTransactionListenerProvider, this.combinedKernelInterfaceProvider, (Provider) this.reactiveConfigurationListenerProvider, (Provider) this.reactiveReaderStatusListenerProvider, this.provideReaderProvider));
        // The BBDeviceController is built with the transaction listener, which closes the cycle.
        // Its transaction listener needs the reader controller and kernel interface, and both of
        // those lead back here through the BBPOS device controller.
        this.provideBBDeviceControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideBBDeviceControllerFactory.create(bBPOSModule, this.provideContextProvider, this.bBPOSTransactionListenerProvider));
        this.provideBBPOSDeviceControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideBBPOSDeviceControllerFactory.create(bBPOSModule, this.provideBBDeviceControllerProvider));
        this.kernelControllerProvider = DoubleCheck.provider(KernelController_Factory.create(this.provideBBPOSDeviceControllerProvider));
        // BBPOSModule adapts the BBPOS KernelController into the hardware-level KernelController
        // interface that the three automators below consume.
        this.provideKernelControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideKernelControllerFactory.create(bBPOSModule, this.kernelControllerProvider));
        // The quick, traditional and canceled kernel implementations are not cached. Each get()
        // creates a new one from the shared kernel controller, EMV listener and reader provider,
        // and their only consumer here is the combined kernel interface factory.
        this.quickKernelAutomatorProvider = QuickKernelAutomator_Factory.create(this.provideKernelControllerProvider, (Provider) this.reactiveEmvTransactionListenerProvider, this.provideReaderProvider);
        this.traditionalKernelAutomatorProvider = TraditionalKernelAutomator_Factory.create(this.provideKernelControllerProvider, (Provider) this.reactiveEmvTransactionListenerProvider, this.provideReaderProvider);
        this.canceledKernelInterfaceProvider = CanceledKernelInterface_Factory.create(this.provideKernelControllerProvider, (Provider) this.reactiveEmvTransactionListenerProvider, this.provideReaderProvider);
        // Fills the kernel interface placeholder with a scoped provider. From now on the
        // transaction listener's reference resolves to one CombinedKernelInterface per component.
        DelegateFactory.setDelegate(this.combinedKernelInterfaceProvider, DoubleCheck.provider(CombinedKernelInterface_Factory.create((Provider) this.quickKernelAutomatorProvider, (Provider) this.traditionalKernelAutomatorProvider, this.canceledKernelInterfaceProvider)));
        // The generic ReaderUpdateListener binding is the shared reactive update listener. The OTA
        // listener and the reader update controller both receive it.
        this.provideReaderUpdateListenerProvider = DoubleCheck.provider(ReaderUpdateModule_ProvideReaderUpdateListenerFactory.create(this.reactiveReaderUpdateListenerProvider));
        this.bBPOSOtaListenerProvider = DoubleCheck.provider(BBPOSOtaListener_Factory.create(this.provideReaderUpdateListenerProvider));
        // The BBDeviceOTAController is built on top of the already-scoped BBDeviceController and
        // the OTA listener, so OTA and transaction traffic go through the same device controller
        // instance.
        this.provideBBDeviceOTAControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideBBDeviceOTAControllerFactory.create(bBPOSModule, this.provideContextProvider, this.bBPOSOtaListenerProvider, this.provideBBDeviceControllerProvider));
        this.bBPOSDeviceOtaControllerProvider = DoubleCheck.provider(BBPOSDeviceOtaController_Factory.create(this.provideBBDeviceOTAControllerProvider));
        // The connection controller takes both the BBPOS device controller and the OTA controller.
        // The info controller on the next line needs only the device controller.
        this.bBPOSReaderConnectionControllerProvider = DoubleCheck.provider(BBPOSReaderConnectionController_Factory.create(this.provideBBPOSDeviceControllerProvider, this.bBPOSDeviceOtaControllerProvider));
        this.bBPOSReaderInfoControllerProvider = DoubleCheck.provider(BBPOSReaderInfoController_Factory.create(this.provideBBPOSDeviceControllerProvider));
        // Sets the second delegate with a scoped BBPOSReaderController. After this line both
        // placeholders are filled, so the first get() on any provider in the cycle can resolve it.
        DelegateFactory.setDelegate(this.bBPOSReaderControllerProvider, DoubleCheck.provider(BBPOSReaderController_Factory.create(this.combinedKernelInterfaceProvider, this.provideClockProvider, this.provideBBPOSDeviceControllerProvider, this.bBPOSReaderConnectionControllerProvider, this.bBPOSReaderInfoControllerProvider)));
        // The ReaderController binding is the BBPOS reader controller. The reader info and
        // connection interfaces are both taken from it, and most transaction handlers depend on it
        // directly.
        this.provideReaderControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideReaderControllerFactory.create(bBPOSModule, this.bBPOSReaderControllerProvider));
        this.provideReaderInfoInterfaceProvider = DoubleCheck.provider(ReaderControllerModule_ProvideReaderInfoInterfaceFactory.create(this.provideReaderControllerProvider));
        this.bBPOSReaderConfigurationUpdateControllerProvider = DoubleCheck.provider(BBPOSReaderConfigurationUpdateController_Factory.create(this.provideBBPOSDeviceControllerProvider));
        this.provideConfigurationUpdateControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideConfigurationUpdateControllerFactory.create(bBPOSModule, this.bBPOSReaderConfigurationUpdateControllerProvider));
        // ConfigurationHandler gets its own inline IO scheduler factory plus reader info, the
        // configuration update controller, device info and two reactive listeners. The applicator
        // later receives this cached handler.
        this.configurationHandlerProvider = DoubleCheck.provider(ConfigurationHandler_Factory.create(SchedulingModule_ProvideIoSchedulerFactory.create(), this.provideReaderInfoInterfaceProvider, this.provideConfigurationUpdateControllerProvider, this.provideDeviceInfoRepositoryProvider, this.reactiveConfigurationListenerProvider, this.reactiveReaderStatusListenerProvider));
        // The BBPOS update controller shares the OTA controller, update listener and OTA listener
        // with the connection path. provideUpdateControllerProvider exposes it as
        // ReaderUpdateController.
        this.bBPOSReaderUpdateControllerProvider = DoubleCheck.provider(BBPOSReaderUpdateController_Factory.create(this.bBPOSDeviceOtaControllerProvider, this.provideReaderUpdateListenerProvider, this.bBPOSOtaListenerProvider));
        this.provideUpdateControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideUpdateControllerFactory.create(bBPOSModule, this.bBPOSReaderUpdateControllerProvider));
        this.provideReaderConnectionInterfaceProvider = DoubleCheck.provider(ReaderControllerModule_ProvideReaderConnectionInterfaceFactory.create(this.provideReaderControllerProvider));
        // Unscoped. UpdateInstaller is scoped and is the only consumer here, so the applicator is
        // pulled through that one installer.
        this.bBPOSApplicatorProvider = BBPOSApplicator_Factory.create(SchedulingModule_ProvideIoDispatcherFactory.create(), this.provideUpdateSchedulerProvider, this.provideReaderProvider, this.reactiveReaderUpdateListenerProvider, this.reactiveReaderStatusListenerProvider, this.configurationHandlerProvider, this.provideUpdateControllerProvider, this.provideReaderConnectionInterfaceProvider, this.provideDeviceInfoRepositoryProvider);
        this.armadaIngesterProvider = DoubleCheck.provider(ArmadaIngester_Factory.create(this.updateClientProvider, this.provideReaderProvider, this.featureFlagsRepositoryProvider));
        // UpdateInstaller combines the update dispatcher, the applicator and ArmadaIngester. The
        // install-updates handler, the cancelled handler and BbposAdapter all share it.
        this.updateInstallerProvider = DoubleCheck.provider(UpdateInstaller_Factory.create(this.provideUpdateDispatcherProvider, this.bBPOSApplicatorProvider, this.armadaIngesterProvider));
        // The handlers from here to initialize2's cancelled handler are each scoped and each feeds
        // one argument position of TransactionStateMachine.
        this.emptyHandlerProvider = DoubleCheck.provider(EmptyHandler_Factory.create());
        // The check-for-update handler takes the concrete BBPOS update controller directly, not
        // the ReaderUpdateController binding, along with the configuration update controller and
        // feature flags.
        this.checkForUpdateHandlerProvider = DoubleCheck.provider(CheckForUpdateHandler_Factory.create(this.provideConfigurationUpdateControllerProvider, this.bBPOSReaderUpdateControllerProvider, this.featureFlagsRepositoryProvider));
        this.collectHandlerProvider = DoubleCheck.provider(CollectHandler_Factory.create(this.provideReaderControllerProvider));
        this.collectPaymentPresentHandlerProvider = DoubleCheck.provider(CollectPaymentPresentHandler_Factory.create(this.provideReaderControllerProvider));
        this.connectHandlerProvider = DoubleCheck.provider(ConnectHandler_Factory.create(this.provideReaderControllerProvider));
        this.disconnectHandlerProvider = DoubleCheck.provider(DisconnectHandler_Factory.create(this.provideReaderControllerProvider));
        this.provideBluetoothAdapterProvider = DoubleCheck.provider(BBPOSModule_ProvideBluetoothAdapterFactory.create(bBPOSModule));
        // The Bluetooth adapter is scoped but the LE scanner is not, so each get() asks
        // BBPOSModule for a scanner from the cached adapter.
        this.provideBluetoothLeScannerProvider = BBPOSModule_ProvideBluetoothLeScannerFactory.create(bBPOSModule, this.provideBluetoothAdapterProvider);
        // Bluetooth discovery uses the reader status listener, the LE scanner provider and the
        // clock. BBPOSModule exposes it as DiscoveryController, which the discovery and cancelled
        // handlers receive.
        this.bBPOSBluetoothDiscoveryControllerProvider = DoubleCheck.provider(BBPOSBluetoothDiscoveryController_Factory.create((Provider) this.reactiveReaderStatusListenerProvider, this.provideBluetoothLeScannerProvider, this.provideClockProvider));
        this.provideDiscoveryControllerProvider = DoubleCheck.provider(BBPOSModule_ProvideDiscoveryControllerFactory.create(bBPOSModule, this.bBPOSBluetoothDiscoveryControllerProvider));
        this.discoveryHandlerProvider = DoubleCheck.provider(DiscoveryHandler_Factory.create(this.provideDiscoveryControllerProvider));
        this.installUpdatesHandlerProvider = DoubleCheck.provider(InstallUpdatesHandler_Factory.create(this.updateInstallerProvider));
        this.paymentProcessingHandlerProvider = DoubleCheck.provider(PaymentProcessingHandler_Factory.create());
        // Only the payment-complete handler among the simple handlers takes a dependency: the
        // shared reader status listener.
        this.paymentCompleteHandlerProvider = DoubleCheck.provider(PaymentCompleteHandler_Factory.create((Provider) this.reactiveReaderStatusListenerProvider));
        this.applicationSelectionHandlerProvider = DoubleCheck.provider(ApplicationSelectionHandler_Factory.create());
    }

    /**
     * Reads providers created by initialize, such as provideReaderControllerProvider,
     * provideDiscoveryControllerProvider, updateInstallerProvider and apiClientProvider. It
     * therefore relies on running second.
     */
    private void initialize2(ApplicationInfoModule applicationInfoModule, BBPOSModule bBPOSModule, ContextModule contextModule, CotsModule cotsModule, EmbeddedModule embeddedModule, HandoffClientModule handoffClientModule, IpReaderModule ipReaderModule, LocationServicesModule locationServicesModule, MainlandModule mainlandModule, RootAccessModule rootAccessModule, StorageModule storageModule, TerminalModule terminalModule, HttpModule httpModule) {
        this.accountSelectionHandlerProvider = DoubleCheck.provider(AccountSelectionHandler_Factory.create());
        this.languageSelectionHandlerProvider = DoubleCheck.provider(LanguageSelectionHandler_Factory.create());
        this.readerInfoHandlerProvider = DoubleCheck.provider(ReaderInfoHandler_Factory.create(this.provideReaderControllerProvider));
        this.removeHandlerProvider = DoubleCheck.provider(RemoveHandler_Factory.create(this.provideReaderControllerProvider));
        this.chargeAttemptSummaryHandlerProvider = DoubleCheck.provider(ChargeAttemptSummaryHandler_Factory.create());
        // The cancelled handler touches discovery, the reader controller and the update installer.
        // Those are the three components that hold ongoing work in the BBPOS path.
        this.cancelledHandlerProvider = DoubleCheck.provider(CancelledHandler_Factory.create(this.provideDiscoveryControllerProvider, this.provideReaderControllerProvider, this.updateInstallerProvider));
        // The state machine takes all seventeen scoped handlers. Their positions follow the
        // factory's parameter order, and each position has its own handler type.
        this.transactionStateMachineProvider = DoubleCheck.provider(TransactionStateMachine_Factory.create(this.emptyHandlerProvider, this.checkForUpdateHandlerProvider, this.collectHandlerProvider, this.collectPaymentPresentHandlerProvider, this.connectHandlerProvider, this.disconnectHandlerProvider, this.discoveryHandlerProvider, this.installUpdatesHandlerProvider, this.paymentProcessingHandlerProvider, this.paymentCompleteHandlerProvider, this.applicationSelectionHandlerProvider, this.accountSelectionHandlerProvider, this.languageSelectionHandlerProvider, this.readerInfoHandlerProvider, this.removeHandlerProvider, this.chargeAttemptSummaryHandlerProvider, this.cancelledHandlerProvider));
        // BbposAdapter gathers eighteen providers: API and update clients, token managers, the
        // transaction scheduler, connection, transaction and update managers, all five reactive
        // listeners, the update installer, the status manager, the state machine, settings and
        // Context.
        this.bbposAdapterProvider = DoubleCheck.provider(BbposAdapter_Factory.create(this.apiClientProvider, this.updateClientProvider, this.connectionTokenManagerProvider, this.sessionTokenManagerProvider, this.provideTransactionSchedulerProvider, this.connectionManagerProvider, this.provideTransactionManagerProvider, this.updateManagerProvider, this.reactiveConfigurationListenerProvider, this.reactiveEmvTransactionListenerProvider, this.reactiveMagstripeTransactionListenerProvider, this.reactiveReaderStatusListenerProvider, this.reactiveReaderUpdateListenerProvider, this.updateInstallerProvider, this.terminalStatusManagerProvider, this.transactionStateMachineProvider, this.settingsRepositoryProvider, this.provideContextProvider));
        this.provideCotsAdapterProvider = DoubleCheck.provider(CotsModule_ProvideCotsAdapterFactory.create(cotsModule, this.provideContextProvider));
        // The COTS proxy adapter wraps the opaque Object adapter from the previous line and adds
        // status, session token, application information and ApiClient.
        this.provideCotsProxyAdapterProvider = DoubleCheck.provider(CotsModule_ProvideCotsProxyAdapterFactory.create(cotsModule, this.terminalStatusManagerProvider, this.sessionTokenManagerProvider, this.provideCotsAdapterProvider, this.provideApplicationInformationProvider, this.apiClientProvider));
        this.remoteReaderRequestContextProvider = DoubleCheck.provider(RemoteReaderRequestContextProvider_Factory.create(this.provideApplicationInformationProvider, this.terminalStatusManagerProvider));
        // Adapts RemoteReaderRequestContextProvider to CrpcClient's request-context type. It is
        // used only to build the Jackrabbit client builder.
        this.provideCrpcRequestContextProvider$core_publishProvider = DoubleCheck.provider(JackrabbitModule_ProvideCrpcRequestContextProvider$core_publishFactory.create(this.remoteReaderRequestContextProvider));
        this.provideCrpcClientBuilderProvider = DoubleCheck.provider(JackrabbitModule_ProvideCrpcClientBuilderFactory.create(this.provideOkHttpClientProvider, this.provideCrpcRequestContextProvider$core_publishProvider));
        // The Jackrabbit service resolver is built from a cached CrpcClient.Builder, not from a
        // finished client. It shares OkHttp with the other cRPC clients.
        this.provideJackrabbitApiResolverProvider = DoubleCheck.provider(JackrabbitModule_ProvideJackrabbitApiResolverFactory.create(this.provideCrpcClientBuilderProvider));
        this.jackRabbitApiRequestFactoryProvider = DoubleCheck.provider(JackRabbitApiRequestFactory_Factory.create(this.provideApplicationInformationProvider));
        // The IP reader controller combines ApiClient, the Jackrabbit resolver, the remote-reader
        // request context, the Jackrabbit request factory and an IO dispatcher factory created
        // inline.
        this.provideIpReaderControllerProvider = DoubleCheck.provider(IpReaderModule_ProvideIpReaderControllerFactory.create(ipReaderModule, this.apiClientProvider, this.provideJackrabbitApiResolverProvider, this.remoteReaderRequestContextProvider, this.jackRabbitApiRequestFactoryProvider, SchedulingModule_ProvideIoDispatcherFactory.create()));
        this.provideCurrentActivityTrackerProvider = DoubleCheck.provider(HandoffClientModule_ProvideCurrentActivityTrackerFactory.create(handoffClientModule));
        // The handoff controller needs the current-activity tracker in addition to the request
        // factories, status manager and Context.
        this.provideHandoffReaderControllerProvider = DoubleCheck.provider(HandoffClientModule_ProvideHandoffReaderControllerFactory.create(handoffClientModule, this.provideContextProvider, this.apiRequestFactoryProvider, this.remoteReaderRequestContextProvider, this.provideCurrentActivityTrackerProvider, this.terminalStatusManagerProvider, this.jackRabbitApiRequestFactoryProvider));
        // TerminalModule receives both the IP and the handoff controllers and returns one
        // ProxyRemoteReaderController. The remote reader adapter and the remote-reader resource
        // repository both use it.
        this.provideProxyRemoteReaderControllerProvider = DoubleCheck.provider(TerminalModule_ProvideProxyRemoteReaderControllerFactory.create(terminalModule, this.provideIpReaderControllerProvider, this.provideHandoffReaderControllerProvider));
        this.provideRemoteReaderAdapterProvider = DoubleCheck.provider(TerminalModule_ProvideRemoteReaderAdapterFactory.create(terminalModule, this.terminalStatusManagerProvider, this.provideProxyRemoteReaderControllerProvider, this.connectionTokenManagerProvider));
        // The simulated BBPOS and simulated IP adapters share the clock, status manager and
        // ApiClient. Only the BBPOS one also takes ApplicationInformation.
        this.simulatedBbposAdapterProvider = DoubleCheck.provider(SimulatedBbposAdapter_Factory.create(this.provideClockProvider, this.terminalStatusManagerProvider, this.apiClientProvider, this.provideApplicationInformationProvider));
        this.simulatedIpAdapterProvider = DoubleCheck.provider(SimulatedIpAdapter_Factory.create(this.provideClockProvider, this.terminalStatusManagerProvider, this.apiClientProvider));
        this.provideEmbeddedAdapterProvider = DoubleCheck.provider(EmbeddedModule_ProvideEmbeddedAdapterFactory.create(embeddedModule, this.provideContextProvider));
        // The proxy adapter receives all six adapter sources: BBPOS, COTS proxy, remote reader,
        // the two simulated adapters and embedded. TerminalSession gets this single Adapter.
        this.provideProxyAdapterProvider = DoubleCheck.provider(TerminalModule_ProvideProxyAdapterFactory.create(terminalModule, this.bbposAdapterProvider, this.provideCotsProxyAdapterProvider, this.provideRemoteReaderAdapterProvider, this.simulatedBbposAdapterProvider, this.simulatedIpAdapterProvider, this.provideEmbeddedAdapterProvider));
        this.chargeAttemptManagerProvider = DoubleCheck.provider(ChargeAttemptManager_Factory.create());
        // The direct resource repository and TerminalSession share one ChargeAttemptManager and
        // one TransactionRepository.
        this.directResourceRepositoryProvider = DoubleCheck.provider(DirectResourceRepository_Factory.create(this.apiClientProvider, this.chargeAttemptManagerProvider, this.terminalStatusManagerProvider, this.transactionRepositoryProvider));
        this.remoteReaderResourceRepositoryProvider = DoubleCheck.provider(RemoteReaderResourceRepository_Factory.create(this.provideProxyRemoteReaderControllerProvider, this.terminalStatusManagerProvider));
        // TerminalModule combines the direct and remote-reader repositories into one
        // ProxyResourceRepository for TerminalSession.
        this.provideProxyResourceRepositoryProvider = DoubleCheck.provider(TerminalModule_ProvideProxyResourceRepositoryFactory.create(terminalModule, this.directResourceRepositoryProvider, this.remoteReaderResourceRepositoryProvider));
        // TerminalSession is where the adapter, resource and token sides meet. It also takes the
        // location services validator from initialize.
        this.terminalSessionProvider = DoubleCheck.provider(TerminalSession_Factory.create(this.provideProxyAdapterProvider, this.apiClientProvider, this.provideLocationServicesValidatorProvider, this.terminalStatusManagerProvider, this.connectionTokenManagerProvider, this.sessionTokenManagerProvider, this.provideProxyResourceRepositoryProvider, this.chargeAttemptManagerProvider, this.transactionRepositoryProvider));
        // Terminal depends on the proxy terminal listener, the session and the connection token
        // manager. Getting it therefore requires the scoped session.
        this.terminalProvider = DoubleCheck.provider(Terminal_Factory.create(this.provideProxyTerminalListenerProxyProvider, this.terminalSessionProvider, this.connectionTokenManagerProvider));
        this.provideTraceFactoryProvider = DoubleCheck.provider(CoreLogModule_ProvideTraceFactoryFactory.create(this.provideClockProvider));
        // Unscoped Long. Each get() asks TerminalModule for the flush delay again.
        this.provideFlushDelayProvider = TerminalModule_ProvideFlushDelayFactory.create(terminalModule);
        this.provideDeviceUuidProvider = LogModule_ProvideDeviceUuidFactory.create(this.provideApplicationInformationProvider);
        this.provideEnvironmentProvider$core_publishProvider = DoubleCheck.provider(TerminalModule_ProvideEnvironmentProvider$core_publishFactory.create(terminalModule));
        // Unscoped. The Gator base URL provider is re-created from the cached EnvironmentProvider
        // on every get().
        this.provideServiceUrlProvider = GatorModule_ProvideServiceUrlProviderFactory.create(this.provideEnvironmentProvider$core_publishProvider);
        // A second context adapter over the same PlymouthRequestContextProvider that the Armada
        // client uses. It is kept separate from the Jackrabbit adapter built earlier in this
        // method.
        this.provideCrpcRequestContextProvider$core_publishProvider2 = DoubleCheck.provider(LogModule_ProvideCrpcRequestContextProvider$core_publishFactory.create(this.plymouthRequestContextProvider));
        // The Gator CrpcClient shares OkHttp and the cRPC log interceptor with the Armada client
        // but uses the environment-based URL. Its only consumer is GatorApi.
        this.provideCrpcClientProvider = DoubleCheck.provider(GatorModule_ProvideCrpcClientFactory.create(this.provideOkHttpClientProvider, this.provideServiceUrlProvider, this.provideCrpcRequestContextProvider$core_publishProvider2, this.provideCrpcLogPointInterceptorProvider));
        this.provideGatorApiProvider = DoubleCheck.provider(GatorModule_ProvideGatorApiFactory.create(this.provideCrpcClientProvider));
        // The log uploader combines the unscoped device UUID, a log role created inline and
        // GatorApi. LogModule then exposes it as LogUploader.
        this.deviceRoleLogUploaderProvider = DoubleCheck.provider(DeviceRoleLogUploader_Factory.create(this.provideDeviceUuidProvider, LogModule_ProvideLogRoleFactory.create(), this.provideGatorApiProvider));
        this.provideLogUploaderProvider = DoubleCheck.provider(LogModule_ProvideLogUploaderFactory.create(this.deviceRoleLogUploaderProvider));
        // The flusher receives the flush-delay provider and the uploader provider. Both are
        // resolved when the flusher itself is first created through getTraceFlusher.
        this.provideLogFlusherProvider = DoubleCheck.provider(CoreLogModule_ProvideLogFlusherFactory.create(this.provideFlushDelayProvider, this.provideLogUploaderProvider));
    }

    @Override
    public ApiLevelValidator getApiLevelValidator() {
        // Like every getter here, this returns the component-wide instance: the first call runs
        // the module method and later calls return the cached value.
        return this.provideApiLevelValidatorProvider.get();
    }

    @Override
    public Clock getClock() {
        return this.provideClockProvider.get();
    }

    @Override
    public EventFactory getEventFactory() {
        return this.eventFactoryProvider.get();
    }

    @Override
    public LocationServicesValidator getLocationValidator() {
        return this.provideLocationServicesValidatorProvider.get();
    }

    @Override
    public LocationHandler getLocationHandler() {
        return this.locationHandlerProvider.get();
    }

    @Override
    public RootAccessDetector getRootAccessDetector() {
        return this.provideRootAccessDetectorProvider.get();
    }

    @Override
    public Terminal getTerminal() {
        // The first call creates Terminal through its factory with the proxy listener, session and
        // token manager providers. Later calls, including calls from other threads, return the
        // same Terminal for this component.
        return this.terminalProvider.get();
    }

    @Override
    public TraceFactory getTraceFactory() {
        return this.provideTraceFactoryProvider.get();
    }

    @Override
    public LogFlusher getTraceFlusher() {
        // Although it is named for traces, this getter returns the LogFlusher from
        // provideLogFlusherProvider. That is the end of the Gator logging chain, not the
        // TraceFactory.
        return this.provideLogFlusherProvider.get();
    }
}
